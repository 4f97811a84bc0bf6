/*
 * Checks LimitedInputStream with a 10-byte limit: exactly 10 bytes read through, while an 11-byte
 * source throws UploadLimitExceededException on the eleventh byte.
 */
package self.research.ontology.owlEditor.upload;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class LimitedInputStreamTest {

    @Test
    void readsUpToTheLimitAndRefusesTheNextByte() throws Exception {
        LimitedInputStream exact = new LimitedInputStream(new ByteArrayInputStream(new byte[10]), 10);
        assertThat(exact.readAllBytes()).hasSize(10);

        LimitedInputStream over = new LimitedInputStream(new ByteArrayInputStream(new byte[11]), 10);
        // Reading up to the limit succeeds; only the next single-byte read fails.
        assertThat(over.read(new byte[10], 0, 10)).isEqualTo(10);
        assertThatThrownBy(over::read).isInstanceOf(UploadLimitExceededException.class);
    }
}
