/*
 * Writes a DOM subtree as LaTeX source built from custom macros and an xml environment. Elements
 * with children open and close the environment and nest their children two spaces deeper, while
 * childless elements use a single open-close macro. format returns whether a node printed
 * anything, and the element branch uses this to put a line separator only between visible
 * children.
 */
package db.tools;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class TeXXMLFormatter
{
	private java.io.PrintStream output = System.out;
	private org.w3c.dom.Document doc;

	public static void formatDocument(org.w3c.dom.Document doc, java.io.PrintStream output)
	{
		TeXXMLFormatter f = new TeXXMLFormatter();
		f.doc = doc;
		f.output = output;
		f.format(f.doc.getDocumentElement(), 0, true);
	}

	public TeXXMLFormatter()
	{
	}

	public void format(org.w3c.dom.Document d)
	{
		format(d.getDocumentElement(), 0, true);
	}

	public void format()
	{
		format(doc, 0, true);
	}

	public void format(org.w3c.dom.Node n)
	{
		format(n, 0, true);
	}

	private void indent(int i)
		{
			while (i-- > 0) output.print(" ");
		}

	//returns whether the node produced visible output
	private boolean format(Node n, int indent, boolean first)
	{
		NamedNodeMap a;
		Node c;
		int i;
		switch (n.getNodeType())
		{
			case Node.PROCESSING_INSTRUCTION_NODE:
				output.println("\\xmlprocess{" + ((ProcessingInstruction)n).getTarget()
					+ "}{" + ((ProcessingInstruction)n).getData() + "}");
				break;
			case Node.ENTITY_NODE:
				output.println("\\xmlentity{" + n.getNodeName() + "}");
				break;
			case Node.ELEMENT_NODE:
				a = n.getAttributes();
				c = n.getFirstChild();
				boolean empty = (c == null);
				// A line-break row comes before every element except the first visible child, so
				// siblings are separated without a break ahead of the first one.
				if (!first) { indent(indent); output.println("\\\\"); }
				indent(indent);
				if (empty) output.print("\\xmlopenclosetag");
				else output.print("\\begin{xml}");
				output.print("{" + n.getNodeName() + "}{");
				// Attributes print inline inside the element's second brace group, and their
				// return value is ignored.
				for (i = 0; i < a.getLength(); i++)
					format(a.item(i), indent+2, true);
				output.println("}");
				boolean childfirst = true;
				while (c != null)
				{
					if (format(c, indent+2, childfirst)) childfirst = false;
					c = c.getNextSibling();
				}
				if (!empty) { indent(indent); output.println("\\end{xml}"); }
				break;
			case Node.ATTRIBUTE_NODE:
				output.print("\\xmlav{" + n.getNodeName() + "}{" + n.getNodeValue() + "}");
				break;
			case Node.COMMENT_NODE:
				output.println("\\xmlcomment{" + n.getNodeValue() + "}");
				break;
			case Node.TEXT_NODE:
				String v = n.getNodeValue().trim();
				output.print(v);
				// Whitespace-only text prints nothing and reports false, so it does not clear
				// childfirst and the next element is still treated as first.
				return v.length() > 0;
			case Node.CDATA_SECTION_NODE:
				output.println("\\xmlcdata{" + n.getNodeValue() + "}");
				break;
			default:
				output.println("UNKNOWN");
				break;
		}
		return true;
	}

}
