// Stand-in for epublib (not served by any registry): reads an EPUB zip (container.xml, OPF manifest and spine, NCX toc).
package nl.siegmann.epublib.epub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;

public class EpubReader {

    public Book readEpub(InputStream in) throws IOException {
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            if (!entry.isDirectory()) {
                files.put(entry.getName(), readAll(zip));
            }
        }
        try {
            String opfPath = first(parse(files.get("META-INF/container.xml")), "rootfile").getAttribute("full-path");
            String base = opfPath.substring(0, opfPath.lastIndexOf('/') + 1);
            Element opf = parse(files.get(opfPath));
            Book book = new Book();
            NodeList items = opf.getElementsByTagNameNS("*", "item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                String href = item.getAttribute("href");
                byte[] data = files.get(base + href);
                if (data == null) {
                    throw new IOException("missing " + base + href);
                }
                book.getResources().add(new Resource(item.getAttribute("id"), href, item.getAttribute("media-type"), data));
            }
            NodeList refs = opf.getElementsByTagNameNS("*", "itemref");
            for (int i = 0; i < refs.getLength(); i++) {
                Resource resource = book.getResources().getById(((Element) refs.item(i)).getAttribute("idref"));
                book.getSpine().getSpineReferences().add(new SpineReference(resource));
            }
            Resource ncx = book.getResources().getById(first(opf, "spine").getAttribute("toc"));
            if (ncx != null) {
                String dir = ncx.getHref().substring(0, ncx.getHref().lastIndexOf('/') + 1);
                NodeList points = first(parse(ncx.getData()), "navMap").getChildNodes();
                // Only top-level navPoints become entries; epublib also reads nested navPoints as
                // child TOCReferences.
                for (int i = 0; i < points.getLength(); i++) {
                    Node point = points.item(i);
                    if (point instanceof Element && "navPoint".equals(point.getLocalName())) {
                        // The #fragment is discarded here, whereas epublib keeps it as the entry's
                        // fragment id.
                        String src = first((Element) point, "content").getAttribute("src").split("#")[0];
                        book.getTableOfContents().getTocReferences().add(new TOCReference(
                                first((Element) point, "text").getTextContent().trim(), book.getResources().getByHref(dir + src)));
                    }
                }
            }
            return book;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("not an EPUB", e);
        }
    }

    private static Element parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    private static Element first(Element parent, String name) {
        return (Element) parent.getElementsByTagNameNS("*", name).item(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
