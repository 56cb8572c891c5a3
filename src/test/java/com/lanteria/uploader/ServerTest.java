/*
 * Drives the login, album choice and upload jobs against a Python stub server started on a free
 * port before each test, with archivio as the folder where the stub stores what it receives.
 * Before each test a fresh config.ini points Server at the stub and a new window is built, and
 * after each test the stub process is destroyed. The tests read and set LanteriaUploader's static
 * state (AlbumItems, AlbumID, logarea, labels) directly. Uploads end on another thread, so
 * attendiInterruzione and chiudiMessaggio poll for the finishing log text or message box.
 */
package com.lanteria.uploader;

import static com.lanteria.uploader.LanteriaUploaderTest.JPEG;
import static com.lanteria.uploader.LanteriaUploaderTest.campo;
import static com.lanteria.uploader.LanteriaUploaderTest.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.apache.commons.codec.binary.Hex;
import org.ini4j.Wini;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs that talk to the server, against stubs/photo_server.py started on a free port. */
public class ServerTest {

	/**
	 * These must match an account in the accounts.json handed to the stub; the login test expects
	 * this account to own three albums.
	 */
	static final String EMAIL = "fotografo@example.com";
	static final String PASS = "segreta";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Process stub;
	File archivio;
	LanteriaUploader window;

	@Before
	public void avviaStub() throws Exception {
		// Binding port 0 makes the OS pick a free port; closing it hands that port to the stub.
		ServerSocket libera = new ServerSocket(0);
		int porta = libera.getLocalPort();
		libera.close();
		archivio = tmp.newFolder();
		// If the basedir system property is unset, string concatenation yields a path starting
		// with "null/".
		String stubs = System.getProperty("basedir") + "/stubs/";
		stub = new ProcessBuilder("python3", stubs + "photo_server.py", String.valueOf(porta),
				stubs + "accounts.json", archivio.toString()).inheritIO().start();
		// Retries a connection every 100 ms and rethrows the last error after about ten seconds,
		// so the window is only built once the stub accepts connections.
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", porta).close();
				break;
			} catch (Exception e) {
				if (i > 100) throw e;
				Thread.sleep(100);
			}
		}
		config("[Settings]\nServer = http://127.0.0.1:" + porta + "\n");
		window = new LanteriaUploader();
	}

	@After
	public void fermaStub() {
		stub.destroy();
	}

	@Test
	public void login() throws Exception {
		// A wrong password must leave no albums, the placeholder email label, and no datilogin
		// section in config.ini.
		LanteriaUploader.DoLogin(EMAIL, "sbagliata");
		assertEquals(0, LanteriaUploader.AlbumItems.size());
		assertEquals("---", LanteriaUploader.lb_photographer_email.getText());
		assertEquals(null, new Wini(new File("config.ini")).get("datilogin"));

		LanteriaUploader.DoLogin(EMAIL, PASS);
		assertEquals(3, LanteriaUploader.AlbumItems.size());
		assertEquals(EMAIL, LanteriaUploader.lb_photographer_email.getText());
		assertEquals("Mario Rossi", LanteriaUploader.lblCliente.getText());
		assertEquals("Matrimonio Rossi", LanteriaUploader.lblAlbum.getText());
		assertEquals(PASS, new Wini(new File("config.ini")).get("datilogin", "pass"));

		// An account without albums brings AlbumItems back to zero, so each login replaces the
		// list rather than adding to it.
		LanteriaUploader.DoLogin("senzaalbum@example.com", PASS);
		assertEquals(0, LanteriaUploader.AlbumItems.size());
	}

	@Test
	public void sceltaAlbum() throws Exception {
		LanteriaUploader.DoLogin(EMAIL, PASS);
		ChooseAlbum scelta = new ChooseAlbum();
		// pack makes the dialog displayable without showing it, which lets isDisplayable later
		// reveal whether OK disposed it.
		scelta.pack();
		assertEquals(3, scelta.model.size());
		assertEquals("Mario Rossi - Matrimonio Rossi", scelta.model.get(0));
		JTextField cerca = (JTextField) campo(scelta, "txtCerca");
		cerca.setText("BATTESIMO");
		// The listener is called directly with a null event, so it must not read the event; the
		// uppercase search moving the baptism album first shows that matching ignores case.
		cerca.getKeyListeners()[0].keyReleased(null);
		assertEquals("Mario Rossi - Battesimo Luca", scelta.model.get(0));
		cerca.setText("bianchi");
		cerca.getKeyListeners()[0].keyReleased(null);
		assertEquals(1, scelta.model.size());

		JButton ok = scelta.getRootPane().getDefaultButton();
		// With nothing selected, OK must leave the dialog open; only after selecting an entry does
		// it close and set the client, album and AlbumID.
		ok.doClick();
		assertTrue(scelta.isDisplayable());
		scelta.listAlbums.setSelectedIndex(0);
		ok.doClick();
		assertFalse(scelta.isDisplayable());
		assertEquals("Bianchi Srl", LanteriaUploader.lblCliente.getText());
		assertEquals("Catalogo Primavera", LanteriaUploader.lblAlbum.getText());
		assertEquals("21", LanteriaUploader.AlbumID);
	}

	@Test
	public void caricamento() throws Exception {
		// With no album id, START must not begin an upload, so uploading stays false.
		LanteriaUploader.AlbumID = null;
		window.listfiles(foto(2).toString());
		pulsante("START").doClick(0);
		assertFalse(LanteriaUploader.uploading);
		LanteriaUploader.DoLogin(EMAIL, PASS);
		pulsante("START").doClick(0);
		chiudiMessaggio();
		String log = LanteriaUploader.logarea.getText();
		// split gives one more piece than there are occurrences, because the log does not end with
		// this phrase.
		assertEquals(2, log.split("File inviato correttamente").length - 1);
		assertTrue(log.endsWith("Operazione completata!"));
		assertEquals(4, new File(archivio, "11").list().length);
		String date = "";
		for (File testo : new File(archivio, "11").listFiles()) {
			if (testo.getName().endsWith(".txt")) {
				date += new String(Files.readAllBytes(testo.toPath())).split("\n")[0];
			}
		}
		// The first photo's date comes from its EXIF data, and the second falls back to the file's
		// last-modified day.
		assertTrue(date, date.contains("data=2015-06-20") && date.contains("data=2014-03-02"));
		assertEquals("2/2", LanteriaUploader.lb_upload_count.getText());
		assertEquals("100%", LanteriaUploader.lbperc.getText());
		assertEquals(100, LanteriaUploader.progressBar.getValue());

		// Uploading the same photos again must be reported as duplicates, leaving the archive at
		// four entries.
		pulsante("START").doClick(0);
		chiudiMessaggio();
		assertEquals(2, LanteriaUploader.logarea.getText().split("File gia' esistente in archivio").length - 1);
		assertEquals(4, new File(archivio, "11").list().length);

		stub.destroy();
		// Waiting for the process to exit makes sure the next run fails to reach the server and
		// ends with the interruption message.
		stub.waitFor();
		pulsante("START").doClick(0);
		attendiInterruzione();
		assertFalse(LanteriaUploader.uploading);
	}

	@Test
	public void stop() throws Exception {
		LanteriaUploader.DoLogin(EMAIL, PASS);
		window.listfiles(foto(3).toString());
		pulsante("START").doClick(0);
		// STOP pressed right after START must end the job before the photo check step, leaving
		// only two archive entries.
		pulsante("STOP").doClick(0);
		attendiInterruzione();
		assertFalse(LanteriaUploader.logarea.getText().contains("2) Verifica foto"));
		assertEquals(2, new File(archivio, "11").list().length);
	}

	/** The first photo holds the EXIF date taken 2015:06:20 10:30:00, the others none; all were last changed on 2014-03-02. */
	File foto(int quante) throws Exception {
		File cartella = tmp.newFolder();
		for (int i = 0; i < quante; i++) {
			// Each plain photo gets a fifth byte equal to its index, so no two files have
			// identical contents.
			byte[] dati = Arrays.copyOf(JPEG, 5);
			dati[4] = (byte) i;
			File f = new File(cartella, i + ".jpg");
			Files.write(f.toPath(), i == 0 ? Hex.decodeHex("FFD8FFE10048457869660000" + "4D4D002A00000008"
					+ "000187690004000000010000001A00000000" + "000190030002000000140000002C00000000"
					+ "323031353A30363A32302031303A33303A3030" + "00FFD9") : dati);
			f.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2014-03-02 12:00").getTime());
		}
		return cartella;
	}

	JButton pulsante(String testo) throws Exception {
		// Only direct children of the content pane are searched; a missing button returns null,
		// and the caller's doClick then throws NullPointerException.
		for (Component c : ((JFrame) campo(window, "frmLanteriaUploader")).getContentPane().getComponents()) {
			if (c instanceof JButton && ((JButton) c).getText().equals(testo)) {
				return (JButton) c;
			}
		}
		return null;
	}

	static void attendiInterruzione() throws Exception {
		// Polls every 100 ms for about ten seconds, then fails with the whole log as the message.
		for (int i = 0; !LanteriaUploader.logarea.getText().endsWith("Operazione interrotta!"); i++) {
			if (i > 100) fail(LanteriaUploader.logarea.getText());
			Thread.sleep(100);
		}
	}

	/** Waits for SetFinished's message box and closes it, so that the upload thread ends. */
	static void chiudiMessaggio() throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					// Hiding a modal dialog returns its blocked show call.
					w.setVisible(false);
					return;
				}
			}
			Thread.sleep(100);
		}
		// Reached when no dialog appeared within about ten seconds; the log shows how far the job
		// got.
		fail(LanteriaUploader.logarea.getText());
	}
}
