/*
 * Exercises three operational features of the running service: the internal capacity report in
 * JSON and plain text, the refusal of an upload whose announced size is over the limit, and the
 * startup sweep of upload staging entries under the shared data directory. The report is read
 * through MockMvc, and the upload check goes over a raw socket on the real port. The sweep is
 * called directly on its bean after files with chosen modification times are planted.
 */
package self.research.ontology.owlEditor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import self.research.ontology.owlEditor.upload.UploadStagingSweeper;

/** The capacity report, the upload filter and the staging sweep, on the running service. */
class CapacityJobsTest extends IntegrationTestBase {

    @Autowired
    UploadStagingSweeper sweeper;

    @Test
    void capacityReportAnswersJsonAndText() throws Exception {
        mvc.perform(get("/internal/capacity"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.budgetBytes").isNumber())
                .andExpect(jsonPath("$.cacheAccounts.sparqlRuns").value(0))
                .andExpect(jsonPath("$.signals").isString());
        // The format=text parameter turns the same report into a text/plain body.
        mvc.perform(get("/internal/capacity").param("format", "text"))
                .andExpect(status().isOk())
                .andExpect(content().contentTypeCompatibleWith("text/plain"))
                .andExpect(content().string(org.hamcrest.Matchers.containsString("budget")));
    }

    @Test
    void announcedOversizedSpreadsheetIsRefusedBeforeTheBodyIsRead() throws Exception {
        // MockMvc never reaches the servlet container, so a real socket is used. Only headers are
        // written and no body follows, so a 413 can only come from the declared Content-Length of
        // 30,000,000 bytes, which is above the 26,214,400-byte limit the reply reports.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            out.write(("POST /api/ontology/spreadsheet-import/p1/preview HTTP/1.1\r\nHost: localhost\r\n"
                    + "Content-Type: multipart/form-data; boundary=x\r\nContent-Length: 30000000\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            // readNBytes stops at 600 bytes or at end of stream, whichever comes first, so the
            // status line and the JSON fields checked must fall inside that window.
            String answer = new String(in.readNBytes(600), StandardCharsets.UTF_8);
            assertThat(answer).startsWith("HTTP/1.1 413")
                    .contains("\"success\":false").contains("\"limitBytes\":26214400");
        }
    }

    @Test
    void startupSweepRemovesStaleStagingEntriesOnly() throws Exception {
        Path staleTmp = Files.createDirectories(DATA_DIR.resolve("tmp")).resolve("old-upload.bin");
        Path staleChunk = Files.createDirectories(DATA_DIR.resolve("chunk-uploads/abc")).resolve("part-0");
        Path fresh = DATA_DIR.resolve("tmp/new-upload.bin");
        Files.writeString(staleTmp, "x");
        Files.writeString(staleChunk, "x");
        Files.writeString(fresh, "x");
        // Both stale entries are dated three hours back while the fresh file keeps the current
        // time, so the sweep's age cutoff must lie between the two.
        FileTime old = FileTime.from(Instant.now().minusSeconds(3 * 3600));
        Files.setLastModifiedTime(staleTmp, old);
        Files.setLastModifiedTime(staleChunk, old);
        // The chunk directory's own time is aged too, because the test expects the whole abc
        // directory to go, not just its part file.
        Files.setLastModifiedTime(staleChunk.getParent(), old);

        sweeper.sweepAtStartup();

        assertThat(staleTmp).doesNotExist();
        assertThat(staleChunk.getParent()).doesNotExist();
        assertThat(fresh).exists();
    }
}
