package app.xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A cursor over a list of sibling elements of an XML document. Element names are taken without
 * their namespace prefix.
 */
public final class XmlReader {
    private final List<Element> elements;
    private int index;
    /** The next element's name was read but the element not consumed. */
    private boolean pending;

    /** Parses xml; the cursor is on the top element. Malformed input gives an empty reader. */
    public XmlReader(String xml) {
        elements = new ArrayList<Element>();
        try {
            elements.add(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement());
        } catch (Exception e) {
        }
    }

    private XmlReader(List<Element> elements, int index) {
        this.elements = elements;
        this.index = index;
    }

    /**
     * Searches depth-first from r's cursor for the first element called name. Returns a cursor
     * whose next element is that element, or null.
     */
    public static XmlReader findChild(XmlReader r, String name) {
        for (int i = r.index; i < r.elements.size(); i++) {
            Element e = find(r.elements.get(i), name);
            if (e != null) {
                List<Element> siblings = e.getParentNode() instanceof Element
                        ? children(e.getParentNode()) : r.elements;
                return new XmlReader(siblings, siblings.indexOf(e));
            }
        }
        return null;
    }

    private static Element find(Element e, String name) {
        if (localName(e).equals(name)) {
            return e;
        }
        for (Element c : children(e)) {
            Element f = find(c, name);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private static List<Element> children(Node n) {
        List<Element> list = new ArrayList<Element>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                list.add((Element) c);
            }
        }
        return list;
    }

    private static String localName(Element e) {
        String name = e.getTagName();
        return name.substring(name.indexOf(':') + 1);
    }

    /** Skips an element whose name was read but not consumed; true if another element follows. */
    public boolean hasNext() {
        if (pending) {
            pending = false;
            index++;
        }
        return index < elements.size();
    }

    /** The next element's name; the element stays next until hasNext or a read. */
    public String getElementName() {
        pending = true;
        return localName(elements.get(index));
    }

    /** Consumes the next element and returns its text ("" if none). */
    public String getText() {
        pending = false;
        return elements.get(index++).getTextContent();
    }

    /** Consumes the next element and returns a cursor over its children, or null if it has none. */
    public XmlReader enterElement() {
        pending = false;
        List<Element> c = children(elements.get(index++));
        return c.isEmpty() ? null : new XmlReader(c, 0);
    }
}
