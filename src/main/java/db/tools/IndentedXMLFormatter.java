/*
 * Prints a DOM subtree as a plain-text outline, one line per node, naming the node kind and its
 * name or value. format recurses depth-first, indenting two more spaces per level, and prints an
 * element's attributes before its children.
 */
package db.tools;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class IndentedXMLFormatter
{
	private java.io.PrintStream output = System.out;
	private org.w3c.dom.Document doc;

	public static void formatDocument(org.w3c.dom.Document doc, java.io.PrintStream output)
	{
		IndentedXMLFormatter f = new IndentedXMLFormatter();
		f.doc = doc;
		f.output = output;
		f.format();
	}

	public IndentedXMLFormatter()
	{
	}

	public void format(org.w3c.dom.Document d)
	{
		format(d.getDocumentElement(), 0);
	}

	public void format()
	{
		// Starts from the document node itself, which matches no listed type, so it prints as
		// UNKNOWN before its children are walked.
		format(doc, 0);
	}

	public void format(org.w3c.dom.Node n)
	{
		format(n, 0);
	}

	private void format(Node n, int indent)
	{
		NamedNodeMap a;
		Node c;
		// The indent is written before the switch, so every branch, including UNKNOWN, starts at
		// the same column.
		for (int i = 0; i < indent; i++) output.print(" ");
		switch (n.getNodeType())
		{
			case Node.PROCESSING_INSTRUCTION_NODE:
				output.println("PROCESSING INSTRUCTION for "
					+ ((ProcessingInstruction)n).getTarget()
					+ ": " + ((ProcessingInstruction)n).getData() );
				break;
			case Node.ENTITY_NODE:
				output.println("ENTITY " + n.getNodeName());
				break;
			case Node.ELEMENT_NODE:
				output.println("ELEMENT " + n.getNodeName());
				a = n.getAttributes();
				for (int i = 0; i < a.getLength(); i++)
					format(a.item(i), indent+2);
				break;
			case Node.ATTRIBUTE_NODE:
				output.println("ATTRIBUTE " + n.getNodeName() + "=" + n.getNodeValue());
				break;
			case Node.COMMENT_NODE:
				output.println("COMMENT " + n.getNodeValue());
				break;
			case Node.TEXT_NODE:
				output.println("TEXT " + n.getNodeValue());
				break;
			case Node.CDATA_SECTION_NODE:
				output.println("CDATA " + n.getNodeValue());
				break;
			default:
				output.println("UNKNOWN");
				break;
		}
		// This runs after the switch for every node kind, so children print beneath their parent
		// at indent+2.
		c = n.getFirstChild();
		while (c != null)
		{
			format(c, indent+2);
			c = c.getNextSibling();
		}
		return;
	}

}
