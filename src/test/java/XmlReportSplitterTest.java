/*
 * Tests the split and assembly modes of XmlReportSplitter.main on a generated results file in a
 * temporary folder. writeReport builds a report of thirteen samples and returns their labels, and
 * labels() re-reads those labels from any output file after checking that it parses. The first
 * test splits with a SIZE of 200 bytes and checks where each numbered part ends and that no sample
 * is lost. The other tests check that assembly restores the original label order and copies a lone
 * part unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlReportSplitterTest {

    /**
     * Byte threshold passed to split; it is small enough that the test requires more than two
     * parts.
     */
    private static final int SIZE = 200;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Twelve indented one-line samples, with a multi-line sample (non-ASCII label, assertion results) after the fifth
    private List<String> writeReport(File dir) throws Exception {
        List<String> labels = new ArrayList<>();
        StringBuilder report = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<testResults version=\"1.2\">\n");
        for (int i = 1; i <= 12; i++) {
            report.append("  <sample t=\"5\" ts=\"170000000").append(i).append("\" s=\"true\" lb=\"s").append(i).append("\"/>\n");
            labels.add("s" + i);
            if (i == 5) {
                // The non-ASCII label makes UTF-8 byte counts differ from character counts, which
                // is why the split test sums bytes.
                report.append("  <sample t=\"9\" s=\"true\" lb=\"Überweisung\">\n");
                labels.add("Überweisung");
                for (int a = 1; a <= 4; a++) {
                    report.append("    <assertionResult>\n      <name>check ").append(a).append("</name>\n      <failure>false</failure>\n    </assertionResult>\n");
                }
                report.append("  </sample>\n");
            }
        }
        report.append("</testResults>\n");
        Files.writeString(new File(dir, "report.xml").toPath(), report);
        return labels;
    }

    // The labels of all <sample> elements of a report, in their order, after checking that it is well-formed XML
    private static List<String> labels(File file) throws Exception {
        // The parse result is discarded; it is here only to throw and fail the test on malformed
        // XML.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        List<String> labels = new ArrayList<>();
        // The space after "sample" keeps assertionResult out, while still catching both
        // self-closing tags and the opening tag of the multi-line sample.
        Matcher m = Pattern.compile("<sample [^>]*lb=\"([^\"]+)\"").matcher(Files.readString(file.toPath()));
        while (m.find()) {
            labels.add(m.group(1));
        }
        return labels;
    }

    @Test
    public void splitClosesEachPartOnTheFirstSampleLineAfterSize() throws Exception {
        File in = tmp.newFolder("in");
        File parts = new File(tmp.getRoot(), "parts");
        List<String> expected = writeReport(in);

        XmlReportSplitter.main(new String[] {"split", in.getPath(), parts.getPath(), "report.xml", String.valueOf(SIZE)});

        File[] files = parts.listFiles();
        assertTrue(files.length > 2);
        List<String> found = new ArrayList<>();
        // Parts must be named consecutively from 000001.xml; listFiles only supplies their count.
        for (int p = 1; p <= files.length; p++) {
            File part = new File(parts, String.format("%06d.xml", p));
            found.addAll(labels(part));
            // The last part holds the remainder and may stay below SIZE, so only its labels are
            // checked.
            if (p == files.length) {
                continue;
            }
            String body = Files.readString(part.toPath());
            assertTrue(body.endsWith("\n</testResults>"));
            // Header lines are counted too, and each line adds one byte for its newline.
            String[] lines = body.substring(0, body.length() - "</testResults>".length()).split("\n");
            int written = 0;
            for (int l = 0; l < lines.length; l++) {
                written += lines[l].getBytes("UTF-8").length + 1;
                // a whole one-line sample, not the opening tag of the multi-line one
                boolean closes = written >= SIZE && lines[l].matches("<sample [^>]*/>");
                // The closing test must hold on the last line only: with lines of 120 and 90
                // bytes, written becomes 121 then 212, so the second line must end the part.
                assertEquals(part + " line " + l, l == lines.length - 1, closes);
            }
        }
        assertEquals(expected, found);
    }

    @Test
    public void assemblyJoinsSplitPartsInOrder() throws Exception {
        File in = tmp.newFolder("in");
        File parts = new File(tmp.getRoot(), "parts");
        File out = new File(tmp.getRoot(), "out");
        List<String> expected = writeReport(in);
        XmlReportSplitter.main(new String[] {"split", in.getPath(), parts.getPath(), "report.xml", String.valueOf(SIZE)});

        XmlReportSplitter.main(new String[] {"assembly", parts.getPath(), out.getPath(), "report.xml"});

        assertEquals(expected, labels(new File(out, "report.xml")));
    }

    @Test
    public void assemblyCopiesASinglePart() throws Exception {
        File parts = tmp.newFolder("parts");
        File out = new File(tmp.getRoot(), "out");
        // The part has no newline after the closing tag, so any added byte would show up in the
        // comparison.
        byte[] part = "<?xml version=\"1.0\"?>\n<testResults version=\"1.2\">\n  <sample lb=\"s1\"/>\n</testResults>".getBytes("UTF-8");
        Files.write(new File(parts, "000001.xml").toPath(), part);

        XmlReportSplitter.main(new String[] {"assembly", parts.getPath(), out.getPath(), "report.xml"});

        // With a single part, the output must equal the input byte for byte.
        assertArrayEquals(part, Files.readAllBytes(new File(out, "report.xml").toPath()));
    }
}
