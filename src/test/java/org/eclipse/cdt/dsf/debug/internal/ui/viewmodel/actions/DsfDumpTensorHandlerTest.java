package org.eclipse.cdt.dsf.debug.internal.ui.viewmodel.actions;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.DumpTensorHost;

/**
 * Runs the Dump Tensor command through the host example, on the sample program with the given
 * lines added, in a workspace whose preference file holds the given preferences.
 */
public class DsfDumpTensorHandlerTest {
	private static final String HEADER = "Layer : conv1 [12]\n";

	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();
	private File workspace;

	@Test
	public void dumpsSelectedTensorIntoProjectFolder() throws Exception {
		List<String> written = dump("");
		assertEquals(List.of(path("demo/TensorDump[12].txt")), written);
		assertEquals(HEADER + "Name : output, shape={2, 3}, dtype=VX_TYPE_FLOAT16\n"
				+ "[[  1.500000e+00  -2.500000e+00  ]\n\n"
				+ " [  3.140625e+00   3.332520e-01  ]\n\n"
				+ " [ -1.000000e+02   5.960464e-08  ]]\n\n", read("demo/TensorDump[12].txt"));
	}

	@Test
	public void appliesFormatPreferencesToTensorsOnly() throws Exception {
		// Any DumpFormat but Tensor: one element a line and no header; hexadecimal: the raw digits
		dump("DumpFormat=Text\nDataFormat=hexadecimal\n");
		assertEquals("3E00  \nC100  \n4248  \n3555  \nD640  \n0001  \n", read("demo/TensorDump[12].txt"));

		// decimal; an affine UINT8 row wraps after ColumnsNumber elements; the int is skipped
		dump("DataFormat=decimal\nColumnsNumber=2\n", "variables=count output q", "type.count=int", "count=7",
				tensor("q", "0x03", 2, "0.5", 128, 0x2000, "80 82 7e ff 00", 5));
		assertEquals(HEADER + "Name : output, shape={2, 3}, dtype=VX_TYPE_FLOAT16\n"
				+ "[[ 1.500000  -2.500000  ]\n\n [ 3.140625  0.333252  ]\n\n [ -100.000000  0.000000  ]]\n\n"
				+ HEADER + "Name : q, shape={5}, dtype=VX_TYPE_UINT8\n"
				+ "[ 0.000000  1.000000  \n  -1.000000  63.500000  \n  -64.000000  ]\n\n", read("demo/TensorDump[12].txt"));

		// No tensor in the selection: no file
		assertEquals(List.of(), dump("", "variables=count", "type.count=int", "count=7"));

		// A tensor whose memory cannot be read is left out, not dumped with the one before it
		dump("DumpFormat=Text\n", "variables=output lost", tensor("lost", "0x0f", 0, "1.0", 0, 0x2000, "00 3c", 2));
		assertEquals(" 1.500000e+00  \n-2.500000e+00  \n 3.140625e+00  \n 3.332520e-01  \n-1.000000e+02  \n"
				+ " 5.960464e-08  \n", read("demo/TensorDump[12].txt"));

		// A target without extended memory retrieval: no bytes, no file
		assertEquals(List.of(), dump("", "memoryRetrieval=false"));
	}

	@Test
	public void decodesElementsAndNamesFileByPreferences() throws Exception {
		// Halves with a zero mantissa; signed INT8 and INT32, unsigned UINT32; the default name wins
		List<String> written = dump("NewDumpFileName=mydump\n", "variables=half neg big ubig",
				tensor("half", "0x0f", 0, "1.0", 0, 0x2000, "00 3c 00 38 00 c0", 3),
				tensor("neg", "0x02", 1, "1.0", 0, 0x3000, "ff 80", 2),
				tensor("big", "0x06", 1, "1.0", 0, 0x4000, "fe ff ff ff", 1),
				tensor("ubig", "0x07", 2, "1.0", 0, 0x5000, "00 00 00 80", 1));
		assertEquals(List.of(path("demo/TensorDump[12].txt")), written);
		assertEquals(HEADER + "Name : half, shape={3}, dtype=VX_TYPE_FLOAT16\n"
				+ "[  1.000000e+00   5.000000e-01  -2.000000e+00  ]\n\n"
				+ HEADER + "Name : neg, shape={2}, dtype=VX_TYPE_INT8\n[ -1.000000e+00  -1.280000e+02  ]\n\n"
				+ HEADER + "Name : big, shape={1}, dtype=VX_TYPE_INT32\n[ -2.000000e+00  ]\n\n"
				+ HEADER + "Name : ubig, shape={1}, dtype=VX_TYPE_UINT32\n[  2.147484e+09  ]\n\n",
				read("demo/TensorDump[12].txt"));

		// Not the default name: NewDumpFileName, inside the NewdDumpLocation folder
		written = dump("UsingDefaultDumpFileName=false\nNewDumpFileName=mydump\nNewdDumpLocation=${project_loc}/dumps\n");
		assertEquals(List.of(path("demo/dumps/mydump[12].txt")), written);
	}

	private List<String> dump(String preferences, String... program) throws Exception {
		workspace = temporary.newFolder();
		File settings = new File(workspace, ".metadata/.plugins/org.eclipse.core.runtime/.settings");
		settings.mkdirs();
		Files.writeString(new File(settings, "org.eclipse.cdt.dsf.ui.prefs").toPath(), preferences);
		File description = temporary.newFile();
		Files.writeString(description.toPath(),
				Files.readString(Path.of("stubs/sample.properties")) + String.join("\n", program));
		return DumpTensorHost.run(workspace, description);
	}

	/** A vx_tensor_t variable whose elements, with fixed point position 0, lie at address. */
	private static String tensor(String name, String dataFormat, int quantFormat, String scale, int zeroPoint,
			int address, String bytes, int... dims) {
		String lines = "type." + name + "=vx_tensor_t\n" + name + ".dataFormat=" + dataFormat + "\n" + name
				+ ".quantFormat=" + quantFormat + "\n" + name + ".scale=" + scale + "\n" + name + ".zeroPoint="
				+ zeroPoint + "\n" + name + ".fixedPointPos=0\n" + name + ".dimCount=" + dims.length + "\n";
		for (int i = 0; i < dims.length; i++) {
			lines += name + ".dims." + i + "=" + dims[i] + "\n";
		}
		String hex = "0x" + Integer.toHexString(address);
		return lines + name + ".physicals.0=" + hex + "\nmemory." + hex + "=" + bytes;
	}

	private String path(String relative) {
		return new File(workspace, relative).getPath();
	}

	private String read(String relative) throws Exception {
		return Files.readString(Path.of(path(relative)));
	}
}
