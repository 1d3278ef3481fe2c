package db.tools;

import db.lib.LaTeX;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class ElementSchemaFormatter
{
	private java.io.PrintStream output = System.out;
	private org.w3c.dom.Document doc;
	/**
	 * This counter belongs to the instance, so each document formatted here numbers its nodes from
	 * 0.
	 */
	private int id = 0;
	/**
	 * Sorted by name, so tables are written in alphabetical order.
	 */
	private java.util.TreeMap nameToTable = new java.util.TreeMap(); //map of names ==> tables
	/**
	 * Lets later pid, ord and attribute fields reach the row of the node that owns the id.
	 */
	private java.util.TreeMap idToTable = new java.util.TreeMap(); //map of ids ==> tables

	/**
	 * One table per element name, plus process, entity, comment and cdata; each row is one node.
	 */
	class Table
		{
			String name;
			/**
			 * Insertion order is column order: id, pid and ord come first, then the rest as first
			 * seen.
			 */
			java.util.ArrayList fields; //column names
			/**
			 * Keys are the node's own id, so rows come out in ascending id order.
			 */
			java.util.TreeMap idToRow; //map of id's ==> rows
			
			public Table(String name)
				{
					fields = new java.util.ArrayList();
					idToRow = new java.util.TreeMap();
					this.name = name;
					assertField("id");
					assertField("pid");
					assertField("ord");
				}

			public void assertField(String f)
				{
					if (!fields.contains(f)) fields.add(f);
				}

			/**
			 * A new field becomes a column of the whole table, and rows without it print "null". A
			 * second value for the same field in a row replaces the first, so an attribute named
			 * id, pid or ord overwrites that column.
			 */
			public void assertField(String f, int node_id, String v)
				{
					//get the row from the idToRow map
					Integer intID = new Integer(node_id);
					java.util.TreeMap row = (java.util.TreeMap) idToRow.get(intID);
					//assert the field f to the fields list
					assertField(f);
					//create the row if it does not exist yet
					if (row == null)
						{
							row = new java.util.TreeMap();
							idToRow.put(intID, row);
						}
					row.put(f, v);
				}

			public String[][] getRows()
				{
					java.util.TreeMap[] rows = (java.util.TreeMap[])idToRow.values().toArray(new java.util.TreeMap[0]);
					String[][] formattedRows = new String[rows.length][fields.size()];
					for (int i = 0; i < formattedRows.length; i++)
						{
							java.util.TreeMap row = rows[i];
							String f, v;
							for (int j = 0; j < formattedRows[i].length; j++)
								{
									f = (String) fields.get(j);
									if (f == null)
										{
											System.out.println("Error: no field " + j + " in " + name);
											f = "error";
										}
									v = (String) row.get(f);
									if (v == null)
										formattedRows[i][j] = "null";
									else
										formattedRows[i][j] = v;
								}
						}
						return formattedRows;
					}
				public String[] getSchema()
					{
						return (String[]) fields.toArray(new String[0]);
					}
				public void writeLaTeX(java.io.PrintStream o)
					{
						o.print("\\begin{tabular}{");
						for (int j = 0; j < fields.size(); j++) o.print("l");
						o.println("}");
						// The title row spans all columns.
						o.println("\\multicolumn{" + fields.size() + "}"
							+ "{>{\\columncolor{header}}c}{" + LaTeX.safeLaTeXString(name) + "}\\\\");
						o.println("\\rowcolor{header}");
						for (int j = 0; j < fields.size(); j++)
						{
							if (j > 0)
								o.print("&");
							o.print(LaTeX.safeLaTeXString((String) fields.get(j)));
						}
						o.println("\\\\");
						String[][] rows = getRows();
						for (int j = 0; j < rows.length; j++)
						{
							// Stripes follow the row index, and the first row is odd.
							if ((j%2)==1) o.println("\\rowcolor{evenrow}");
							else o.println("\\rowcolor{oddrow}");
							for (int k = 0; k < rows[j].length; k++)
							{
								if (k > 0)
									o.print(" & ");
								o.print(LaTeX.safeLaTeXString(rows[j][k]));
							}
							// The last row gets no row break, since the tabular ends right after
							// it.
							o.println((j+1 < rows.length)? "\\\\" : "");
						}
						o.println("\\end{tabular}");
					}
			}

		public static void formatDocument(org.w3c.dom.Document doc, java.io.PrintStream output)
			{
				ElementSchemaFormatter f = new ElementSchemaFormatter();
				f.doc = doc;
				f.output = output;
				f.formatToLaTeX(f.doc.getDocumentElement(), f.id++, 0);
			}
		
		private int formatToLaTeX(Node n, int parentID, int cord)
			{
				// Every table is built before any is written, because a later node can still add a
				// column to an earlier table.
				int result = format(n, parentID, cord);
				Table[] tables = (Table[]) nameToTable.values().toArray(new Table[0]);
				for (int i = 0; i < tables.length; i++)
					{
						// Blank line between tables.
						if (i > 0) output.println();
						tables[i].writeLaTeX(output);
					}
				return result;
			}
		
		private void addTableRow(String elementName, int node_id)
			{
				Table t = (Table) nameToTable.get(elementName);
				if (t == null)
					{
						t = new Table(elementName);
						nameToTable.put(elementName, t);
					}
				// Must run before any assertTableField call for this node, because that call looks
				// up the table by id and fails when none is registered.
				t.assertField("id", node_id, node_id+"");
				idToTable.put(new Integer(node_id), t);
			}

		private void assertTableField(int node_id, String f, String v)
			{
				Table t = (Table) idToTable.get(new Integer(node_id));
				t.assertField(f, node_id, v);
			}
		
		private void assertTableField(int node_id, String f, int v)
			{
				assertTableField(node_id, f, v+"");
			}

		private int format(Node n, int parentID, int order)
			{
				NamedNodeMap a;
				Node c;

				//generate the next unique id
				int node_id = id++;

				//based on the type of node received...
				switch (n.getNodeType())
				{
					case Node.PROCESSING_INSTRUCTION_NODE:
						//create a table for it if needed
						addTableRow("process", node_id);
						//set the pid and ord fields
						assertTableField(node_id, "pid", parentID);
						assertTableField(node_id, "ord", order++);
						//set the field with the p-i's target value
						assertTableField(node_id, "name", ((ProcessingInstruction)n).getTarget());
						//set the field with the p-i's data value
						assertTableField(node_id, "value", ((ProcessingInstruction)n).getData());
						break;
					case Node.ENTITY_NODE:
						//create a table for it if needed
						addTableRow("entity", node_id);
						//set the pid and ord fields
						assertTableField(node_id, "pid", parentID);
						assertTableField(node_id, "ord", order++);
						break;
					case Node.ELEMENT_NODE:
						//create a table for it if needed
						addTableRow(n.getNodeName(), node_id);
						//set the pid and ord fields
						assertTableField(node_id, "pid", parentID);
						assertTableField(node_id, "ord", order++);
						//get the node's list of attributes and it's first child
						a = n.getAttributes();
						c = n.getFirstChild();
						//for each attribute...
						int order2 = 1;
						for (int i = 0; i < a.getLength(); i++)
							//recursively format the attribute into a table
							//let's let the child have it's own ord field that is independent of the parent's
							order2 = format(a.item(i), node_id, order2);
						//for each child...
						while (c != null)
						{
							//recursively format the child into a table
							order2 = format(c, node_id, order2);
							//move to the next child
							c = c.getNextSibling();
						}
						break;
					case Node.ATTRIBUTE_NODE:
						//Attributes get no table of their own; the value is
						//placed in a field named after the attribute in the
						//row of the parent element.
						//set the field with the attribute's value
						assertTableField(parentID, n.getNodeName(), n.getNodeValue());
						break;
					case Node.COMMENT_NODE:
						//create a table for it if needed
						addTableRow("comment", node_id);
						//set the pid and ord fields
						assertTableField(node_id, "pid", parentID);
						assertTableField(node_id, "ord", order++);
						//set the field with the comment's text value
						assertTableField(node_id, "value", n.getNodeValue());
						break;
					case Node.TEXT_NODE:
						//trim the white space from the value!
						String s = n.getNodeValue().trim();
						//if the result was not the empty string...
						if (s.length() > 0)
						{
							//create a table for it if needed
							addTableRow("cdata", node_id);
							//set the pid and ord fields
							assertTableField(node_id, "pid", parentID);
							assertTableField(node_id, "ord", order++);
							//set the value field with the nontrivial text
							assertTableField(node_id, "value", s);
						}
						else //skip the node by giving back its id, this avoids creating table rows without content...
						{
							// This works because no other id was taken after node_id.
							id--;
						}
						break;
					case Node.CDATA_SECTION_NODE:
						//create a table for it if needed
						addTableRow("cdata", node_id);
						//set the pid and ord fields
						assertTableField(node_id, "pid", parentID);
						assertTableField(node_id, "ord", order++);
						//set the value field with the section's text
						assertTableField(node_id, "value", n.getNodeValue());
						break;
					default:
						// Goes to System.out, not output; the id is still used up and no children
						// are visited.
						System.out.println("ElementSchemaFormatter can not handle node " + node_id + " child of " + parentID);
						break;
				}
				return order;
			}

	}
