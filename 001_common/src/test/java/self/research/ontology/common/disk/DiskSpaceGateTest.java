/*
 * Tests the default gate: a missing path is measured at its nearest existing parent and a small
 * write passes. Half the largest long plus the 256 MiB reserve exceeds any free space, so that
 * write is refused.
 */
package self.research.ontology.common.disk;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskSpaceGateTest {

	@Test
	void refusesAWriteThatWouldEatTheReserve(@TempDir Path dir) {
		DiskSpaceGate gate = DiskSpaceGate.defaults();
		assertDoesNotThrow(() -> gate.requireFree(dir.resolve("not/yet/there"), 1024));
		InsufficientDiskSpaceException refused = assertThrows(InsufficientDiskSpaceException.class,
				() -> gate.requireFree(dir, Long.MAX_VALUE / 2));
		assertTrue(refused.getMessage().toLowerCase().contains("disk"), refused.getMessage());
	}
}
