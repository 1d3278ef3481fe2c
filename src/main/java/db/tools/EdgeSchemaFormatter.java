/*
 * Renders a DOM subtree as a LaTeX tabular with one row per node, giving its id, parent id,
 * position among siblings, kind, name and value. The entry points wrap the recursive walk in
 * format with the table header and the closing line. format numbers each node from the shared
 * counter, prints it through printNode, then recurses into attributes and children.
 */
package db.tools;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class EdgeSchemaFormatter
{
	private java.io.PrintStream output = System.out;
	private org.w3c.dom.Document doc;
	/**
	 * Static, so numbering carries on across instances and calls instead of restarting at zero.
	 */
	private static int id = 0;
		
	public static void formatDocument(org.w3c.dom.Document doc, java.io.PrintStream output)
	{
		EdgeSchemaFormatter f = new EdgeSchemaFormatter();
		f.doc = doc;
		f.output = output;
		// The value drawn here becomes the root's parent id, so with a fresh counter the root row
		// reads pid 0 and id 1.
		f.formatHeadAndFoot(f.doc.getDocumentElement(), id++, 0);
	}
	
	public EdgeSchemaFormatter()
	{
	}
	
	public void format(org.w3c.dom.Document d)
	{
		formatHeadAndFoot(d.getDocumentElement(), id++, 0);
	}

	public void format()
	{
		formatHeadAndFoot(doc, id++, 0);
	}

	public void format(org.w3c.dom.Node n)
	{
		formatHeadAndFoot(n, id++, 0);
	}

	private void printNode(int node_id, int parent_id, int cord, String type, String name, String value)
	{
		// The colour is chosen from the parity of the shared counter at print time.
		if ((id % 2) == 1)
			output.println("\\rowcolor{evenrow}");
		else output.println("\\rowcolor{oddrow}");
		output.println(node_id + " & " + parent_id + " & " + cord + " & "
			+ safeLaTeXString(type) + " & "
			+ safeLaTeXString(name) + " & "
			+ safeLaTeXString(value) + " \\\\");
	}

	public String safeLaTeXString(String s)
	{
		if (s == null)
		{
			return "null";
		}
		else
		{
			//escape characters that are special to LaTeX
			StringBuffer buf = new StringBuffer(s);
			for (int i = 0; i < buf.length(); i++)
				switch (buf.charAt(i))
				{
					case '\\':
						// A doubled backslash would be a line break; i steps to the closing brace.
						buf.replace(i, i + 1, "\\textbackslash{}");
						i = i + 15;
						break;
					case '#':
					case '&':
					case '_':
					case '%':
					case '$':
					case '{':
					case '}':
						// Inserting shifts the current character right, and the post-increment
						// moves i onto it so the loop's own increment steps past it: a_b becomes
						// a\_b.
						buf.insert(i++, '\\');
						break;
					default:
						break;
		}
		return buf.toString();
		}
	}

		private int formatHeadAndFoot(Node n, int p_id, int cord)
			{
				output.println("\\begin{tabular}{lllrrr}");
				output.println("\\rowcolor{header}");
				output.println("id & pid & cord & type & name & value \\\\");
				int retval = format(n, p_id, cord);
				output.println("\\end{tabular}");
				return retval;
			}

		private int format(Node n, int p_id, int cord)
			{
				NamedNodeMap a;
				Node c;

				int node_id = id++;
				switch (n.getNodeType())
				{
					case Node.PROCESSING_INSTRUCTION_NODE:
						printNode(node_id, p_id, cord++, "process", ((ProcessingInstruction)n).getTarget(),
							((ProcessingInstruction)n).getData());
						break;
					case Node.ENTITY_NODE:
						printNode(node_id, p_id, cord++, "entity", n.getNodeName(), "null");
						break;
					case Node.ELEMENT_NODE:
						a = n.getAttributes();
						c = n.getFirstChild();
						// Attributes and children share one ordinal sequence starting at 1, but
						// attributes print cord -1 and leave the sequence unchanged. For an
						// element with one attribute, text x and child b, the rows read -1, 1, 2.
						int cord2 = 1;
						printNode(node_id, p_id, cord++, "element", n.getNodeName(), "null");
						for (int i = 0; i < a.getLength(); i++)
							cord2 = format(a.item(i), node_id, cord2);
						while (c != null)
						{
							cord2 = format(c, node_id, cord2);
							c = c.getNextSibling();
						}
						break;
					case Node.ATTRIBUTE_NODE:
						printNode(node_id, p_id, -1, "attribute", n.getNodeName(), n.getNodeValue());
						break;
					case Node.COMMENT_NODE:
						printNode(node_id, p_id, cord++, "comment", "null", n.getNodeValue());
						break;
					case Node.TEXT_NODE:
						String s = n.getNodeValue().trim();
						if (s.length() > 0)
							printNode(node_id, p_id, cord++, "cdata", "null", s);
						else id--;
						break;
					case Node.CDATA_SECTION_NODE:
						printNode(node_id, p_id, cord++, "cdata", "null", n.getNodeValue());
						break;
					default:
						printNode(node_id, p_id, -1, "unknown", "null", "null");
						break;
				}
				return cord;
			}

	}
