/*
 * Checks that a PrescriptionElement gives the same XML as a string, in a file and on a stream. The
 * file form starts with the three UTF-8 BOM bytes and refuses to replace an existing file unless
 * overWrite is true. The stream form has no BOM.
 */
package jp.co.rendario.signature.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ElementXmlTest {

    private static final byte[] BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

    @Test
    void writesXmlToStringFileAndStream(@TempDir Path dir) throws Exception {
        PrescriptionElement element = new PrescriptionElement();
        element.setPrescriptionData("Zmlyc3Q=");
        String xml = element.toXml();
        // The expected text fixes the element order, the id attributes and the fixed Version
        // value, and shows the prescription data placed unchanged as the text of
        // PrescriptionDocument.
        assertTrue(xml.contains("<Document xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" id=\"Document\" xsi:noNamespaceSchemaLocation=\"EP.xsd\">"
                + "<Prescription><PrescriptionManagement id=\"PrescriptionManagement\"><Version Value=\"EPS1.0\"/></PrescriptionManagement>"
                + "<PrescriptionDocument id=\"PrescriptionDocument\">Zmlyc3Q=</PrescriptionDocument></Prescription></Document>"), xml);

        Path file = dir.resolve("prescription.xml");
        element.writeTo(file.toString(), false);
        byte[] first = Files.readAllBytes(file);
        // Skips the three BOM bytes, so the rest of the file must equal toXml exactly.
        assertEquals(xml, new String(first, 3, first.length - 3, StandardCharsets.UTF_8));
        assertArrayEquals(BOM, Arrays.copyOf(first, 3));

        // Without overWrite an existing file is refused and left as it was.
        element.setPrescriptionData("c2Vjb25k");
        assertThrows(RemoteSignatureException.class, () -> element.writeTo(file.toString(), false));
        // A refused write must leave the first file's bytes unchanged.
        assertArrayEquals(first, Files.readAllBytes(file));

        element.writeTo(file.toString(), true);
        assertTrue(Files.readString(file).contains(">c2Vjb25k</PrescriptionDocument>"));

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        element.writeTo(stream);
        assertEquals(element.toXml(), stream.toString(StandardCharsets.UTF_8));
        // A first byte of '<' shows that the stream form carries no BOM.
        assertEquals('<', stream.toByteArray()[0]);
    }
}
