import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmlReportSplitter {

    public static void main(String[] args) {
        
        String option;
        String src_dir;
        String dest_dir;
        String filename;
        String filename_format = "000000";
        int file_size = 0;
        
        // "split" or "assembly"
        option = args[0];
        // directory the input file(s) are read from
        src_dir = args[1] + File.separator;
        // directory the output file(s) are written to
        dest_dir = args[2] + File.separator;
        // input filename for "split", output filename for "assembly"
        filename = args[3];
        // Filesize at which the split file needs to be terminated and a new file started. Optional parameter
        if (args.length == 5) {
            // The size is compared in bytes against the output file's length.
            file_size = Integer.parseInt(args[4]);
        }
        
        File dest_dir_file = new File(dest_dir);
        if (!dest_dir_file.exists()) {
            // Only the last directory level is created, and parent directories must already exist.
            dest_dir_file.mkdir();
        }
        
        // The numbers are zero-padded to six digits, so 1 becomes "000001.xml" and 42 becomes
        // "000042.xml".
        DecimalFormat formatter = new DecimalFormat(filename_format);
        // This matches a whole trimmed line holding one self-closing sample element. A sample
        // whose attributes contain '/' never matches, so it never ends a chunk.
        Pattern sample_pattern = Pattern.compile("[.]?<sample[^/]*/>", Pattern.DOTALL);
        Pattern testresults_pattern = Pattern.compile("</testResults>");
        Charset charset = Charset.forName("UTF-8");
        
        // Split the big file into smaller files based on given size
        if (option.equals("split")) {
            try {
                //Open the input file
                File in_file = new File(src_dir + filename);
                BufferedReader in = new BufferedReader(new FileReader(in_file, charset));
                
                BufferedWriter out = null;
                File out_file = null;
                
                // Create the smaller files to be split into
                int i = 1;
                // The first chunk gets no header written here, because it receives the input's own
                // header lines. Likewise, the last chunk keeps the input's own closing tag.
                String out_filename = formatter.format(i) + ".xml"; 
                out_file = new File(dest_dir + out_filename);
                out_file.createNewFile();
                out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out_file), charset));                            
                
                String curr_line;
                // Read the file line by line
                while ((curr_line = in.readLine()) != null) {
                    // Write out the line trimmed
                    out.write(curr_line.trim());
                    out.newLine();
                    
                    // If the current length of the out file is more than file size, close it and start a new one
                    out.flush();
                    // The buffer is flushed just before this check because out_file.length() reads
                    // the size on disk, which would not yet count buffered lines. A chunk is only
                    // ended on a complete sample line, so it can grow past file_size until one
                    // arrives. With the default file_size of 0, every sample line ends a chunk.
                    if (out_file.length() >= file_size) {
                        // Ensure that the last line read was a complete sample line ending with '/>'
                        Matcher sample_matcher = sample_pattern.matcher(curr_line.trim());
                        if (sample_matcher.matches()) {
                            // Close the current file with closing testresults tag
                            out.write("</testResults>");
                            out.close();
                            
                            // Create the new file with xml and parent tags
                            i++;
                            out_filename = formatter.format(i) + ".xml"; 
                            out_file = new File(dest_dir + out_filename);
                            out_file.createNewFile();
                            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out_file), charset));
                            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
                            out.newLine();
                            out.write("<testResults version=\"1.2\">");
                            out.newLine();
                        }
                    }
                }
                // Close the last file
                out.close();
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        
        // Assemble the smaller files back into one final report
        else if (option.equals("assembly")) {
            try {
                // Chunks are counted from 000001 up to the first missing number, so any files
                // after a gap are ignored.
                int file_count = fileCount(src_dir, formatter);
                File out_file = new File(dest_dir + filename);
                // With no chunks found, the output is left as an empty file.
                out_file.createNewFile();
                
                if (file_count > 1) {
                    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out_file), charset));
                    BufferedReader in = null;
                    
                    // Add the standard file header
                    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
                    out.newLine();
                    out.write("<testResults version=\"1.2\">");
                    out.newLine();
                    
                    for (int i=1; i<=file_count; i++) {
                        File in_file = new File(src_dir + formatter.format(i) + ".xml");
                        in = new BufferedReader(new FileReader(in_file, charset));
                        
                        // Discard the duplicate lines that will appear in each file
                        in.readLine();  // <?xml version="1.0" encoding="UTF-8" standalone="no"?>
                        in.readLine();  // <testResults version="1.2">
                        
                        String curr_line;
                        // Read the file line by line
                        while ((curr_line = in.readLine()) != null) {
                            curr_line = curr_line.trim();
                            
                            // For empty line/line with no characters
                            if (curr_line.length() == 0)
                                continue;
                            
                            // If the line is "</testResults>", write an empty line in its place
                            Matcher testresults_matcher = testresults_pattern.matcher(curr_line);
                            // Only a line that is exactly the closing tag is replaced, and it
                            // becomes a blank line. The single closing tag is written once after
                            // the last chunk.
                            if (testresults_matcher.matches()) {
                                StringBuffer sb = new StringBuffer(curr_line.length());
                                testresults_matcher.appendReplacement(sb, "");
                                out.write(sb.toString());
                                out.newLine();
                            }
                            else  {
                                out.write(curr_line);
                                out.newLine();
                            }
                        }
                        in.close();
                    }
                    // Add the closing tag
                    out.write("</testResults>");
                    out.close();
                }
                else if (file_count == 1) {
                    // A lone chunk is copied byte for byte, including its header and closing tag,
                    // and its lines are not trimmed.
                    File in_file = new File(src_dir + formatter.format(1) + ".xml");
                    FileChannel in_channel = new FileInputStream(in_file).getChannel();
                    FileChannel out_channel = new FileOutputStream(out_file).getChannel();
                    out_channel.transferFrom(in_channel, 0, in_channel.size());
                    out_channel.close();
                    in_channel.close();
                }
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    private static int fileCount(String dir, DecimalFormat formatter) {
        int count = 0;
        int i = 1;
        while (true) {
            File file = new File(dir + formatter.format(i) + ".xml");
            if (!file.exists())
                break;
            else
                count++;
            i++;
        }
        return count;
    }
}
