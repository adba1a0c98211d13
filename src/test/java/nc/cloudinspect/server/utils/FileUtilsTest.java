package nc.cloudinspect.server.utils;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * 文件工具的失败须报给调用方
 */
class FileUtilsTest {

	@Test
	void savingWhereAFileStandsInPlaceOfTheFolderFails() throws Exception {
		Path file = Files.createTempFile("saved", ".txt");
		// The parent of x.xml is a regular file, so saveFile must throw, not ignore it.
		assertThrows(IOException.class, () -> FileUtils.saveFile("content", file + "/x.xml"));
	}
}
