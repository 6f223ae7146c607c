// Stand-in for epublib (not served by any registry): writes a Book as an EPUB zip (mimetype, container.xml, OPF, files).
package nl.siegmann.epublib.epub;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;

public class EpubWriter {

    /** Writes the book and closes out. */
    public void write(Book book, OutputStream out) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        byte[] mimetype = "application/epub+zip".getBytes("US-ASCII");
        ZipEntry entry = new ZipEntry("mimetype");
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(mimetype.length);
        CRC32 crc = new CRC32();
        crc.update(mimetype);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(mimetype);
        put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
        // The package document gets only a manifest and spine, with no metadata, and no NCX table
        // of contents is generated: the spine's toc attribute names an NCX resource already in the
        // book or stays empty, unlike epublib, which writes the book's metadata and builds the NCX
        // itself.
        StringBuilder opf = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><manifest>");
        String toc = "";
        for (Resource resource : book.getResources().getAll()) {
            opf.append("<item id=\"").append(escape(resource.getId())).append("\" href=\"").append(escape(resource.getHref()))
                    .append("\" media-type=\"").append(escape(resource.getMediaType())).append("\"/>");
            if ("application/x-dtbncx+xml".equals(resource.getMediaType())) {
                toc = resource.getId();
            }
        }
        opf.append("</manifest><spine toc=\"").append(escape(toc)).append("\">");
        for (SpineReference reference : book.getSpine().getSpineReferences()) {
            opf.append("<itemref idref=\"").append(escape(reference.getResourceId())).append("\"/>");
        }
        put(zip, "OEBPS/content.opf", opf.append("</spine></package>").toString());
        for (Resource resource : book.getResources().getAll()) {
            zip.putNextEntry(new ZipEntry("OEBPS/" + resource.getHref()));
            zip.write(resource.getData());
        }
        zip.close();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
