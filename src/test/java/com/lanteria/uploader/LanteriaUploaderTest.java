/*
 * Checks that building the uploader window creates config.ini in the working directory when it is
 * absent. It also checks that a saved photo directory is restored only while that directory still
 * exists, that a malformed ini file does not stop construction, and that photos are counted by
 * their contents rather than their file extension. ServerTest reuses the static helpers: config
 * rewrites or deletes config.ini before each construction, and campo reads private fields.
 */
package com.lanteria.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LanteriaUploaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};

	/**
	 * The file is deleted first, so a null text leaves no config.ini at all and the next
	 * LanteriaUploader starts from its defaults.
	 */
	static File config(String testo) throws Exception {
		File ini = new File("config.ini");
		ini.delete();
		if (testo != null) {
			Files.write(ini.toPath(), testo.getBytes("UTF-8"));
		}
		return ini;
	}

	/**
	 * getDeclaredField only finds fields declared on the object's own class, private ones
	 * included; an inherited name throws NoSuchFieldException.
	 */
	static Object campo(Object oggetto, String nome) throws Exception {
		Field f = oggetto.getClass().getDeclaredField(nome);
		f.setAccessible(true);
		return f.get(oggetto);
	}

	@Test
	public void avvioCreaConfigERipristinaLaCartella() throws Exception {
		assertTrue(config(null).exists() == false);
		new LanteriaUploader();
		assertTrue(new File("config.ini").exists());

		File cartella = tmp.newFolder();
		Files.write(new File(cartella, "a.jpg").toPath(), JPEG);
		Files.write(new File(cartella, "b.jpg").toPath(), JPEG);
		config("[Settings]\nPhotoDir = " + cartella + "\n");
		LanteriaUploader window = new LanteriaUploader();
		assertEquals(cartella.toString(), ((JTextField) campo(window, "txtDirectory")).getText());
		// The label shows the count of the two photos written just above.
		assertEquals("2", window.lblphotocount.getText());

		// The saved directory does not exist, so both the text field and the static PhotoDir are
		// expected to come back empty.
		config("[Settings]\nPhotoDir = " + new File(cartella, "sparita") + "\n");
		window = new LanteriaUploader();
		assertEquals("", ((JTextField) campo(window, "txtDirectory")).getText());
		assertEquals("", LanteriaUploader.PhotoDir);

		// The section header lacks its closing bracket; the test passes as long as construction
		// does not throw.
		config("[Settings\nPhotoDir = " + cartella + "\n");
		LanteriaUploader.ini = null;
		new LanteriaUploader();
	}

	@Test
	public void cartellaContaLeFotoDalContenuto() throws Exception {
		config(null);
		File cartella = tmp.newFolder();
		// A .jpg name with non-image text and a .dat file with image bytes, plus a subfolder,
		// check that neither the extension nor directories decide the count.
		Files.write(new File(cartella, "testo.jpg").toPath(), "non sono una foto".getBytes());
		Files.write(new File(cartella, "foto.dat").toPath(), JPEG);
		tmp.newFolder(cartella.getName(), "sottocartella");
		LanteriaUploader window = new LanteriaUploader();
		window.listfiles(cartella.toString());
		assertEquals("1", window.lblphotocount.getText());
		assertEquals("foto.dat", LanteriaUploader.filestoupload.get(0).getName());
	}
}
