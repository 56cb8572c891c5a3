/*
 * A Swing desktop tool that loads login and folder settings from config.ini, logs a photographer
 * in against a server that answers with an album list, collects the JPEG files of one folder and
 * uploads them one at a time to the chosen album. The UI handlers and the upload threads share
 * static fields: the file list, the current index, the album ID and the uploading and interrompi
 * flags. START begins a chain in which each UploadFile thread asks the server whether the file's
 * MD5 is already in the album, sends the file if it is not, then advances the index and starts a
 * new thread for the next file, or calls SetInterrupted or SetFinished. initialize must run before
 * the other methods, because it builds the labels and loads the ini object that they write to.
 */
package com.lanteria.uploader;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultCaret;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.util.EntityUtils;
import org.ini4j.Ini;
import org.ini4j.IniPreferences;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Wini;

/**
 * Holds the main window and, in static fields, the whole state of the session, so the static
 * upload and login methods can reach the widgets without an instance.
 */
public class LanteriaUploader {

	private JFrame frmLanteriaUploader;
	
	/**
	 * The dialog fields are created once and reused by every AskLogin call, so they keep what was
	 * last typed.
	 */
	static JTextField email = new javax.swing.JTextField();
	static JPasswordField password = new javax.swing.JPasswordField();
	/**
	 * The stored login, read from the datilogin section and replaced only after a successful
	 * DoLogin; never null after initialize has run.
	 */
	static String Photographer_email; 
	static String Photographer_pass;

	/**
	 * inifile only feeds prefs; every read and write of settings goes through ini, whose store
	 * writes config.ini back to disk.
	 */
	static Ini inifile;
	static Preferences prefs;
	static Wini ini;
	static JLabel lb_photographer_email;
	static JLabel lblCliente;
	static JLabel lblAlbum; 
	static JLabel lb_upload_count;
	static JLabel lbperc;
	JLabel lblphotocount;
	/**
	 * The empty string means no folder is chosen; initialize turns a missing setting into "".
	 */
	static String PhotoDir;
	/**
	 * The base URL that the endpoint paths are appended to; since those paths begin with "/", the
	 * value should have no trailing slash.
	 */
	static String Server;
	static JTextArea logarea;
	static JRadioButton cbkwatermarkyes;
	static JRadioButton cbkwatermarkno;
	static JProgressBar progressBar;
	/**
	 * Stays null until an album is selected or PopulateAlbums picks the first one; START does
	 * nothing while it is null.
	 */
	static String AlbumID;
	/**
	 * These flags are volatile because the event thread and the upload threads both read and write
	 * them. uploading blocks a second START, and interrompi is set by STOP and checked by the
	 * upload thread before it starts the next file.
	 */
	public static volatile boolean uploading=false;
	public static volatile boolean interrompi=false;
	/**
	 * The index of the file in progress, which is also the count of files already handled that
	 * UpdateProgress shows.
	 */
	public static int indextoupload = 0;
	public static boolean useproxy = false;
	/**
	 * Filled by PopulateAlbums; SelezionaAlbum reads it by position.
	 */
	public static ArrayList<Album> AlbumItems = new ArrayList<Album>();
	
	/**
	 * Rebuilt by listfiles in the order File.listFiles returns, which is not guaranteed to be
	 * sorted.
	 */
	static ArrayList<File> filestoupload = new ArrayList<File>();
	
	public static final String FILENAME = "dwarfs.ini";
	/**
	 * Read again for each file, so editing it during a run changes the subject of the files still
	 * to be sent.
	 */
	private static JTextField txtphotosubject;
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The window is built and the first login attempted on the event dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					LanteriaUploader window = new LanteriaUploader();
					window.frmLanteriaUploader.setVisible(true);
		
					// initialize has already replaced missing values with empty strings, so the
					// login is automatic only when both an email and a password were stored.
					if(Photographer_email.isEmpty()==false && Photographer_pass.isEmpty()==false)
					{
						DoLogin(Photographer_email, Photographer_pass);
					}
					else
					{
						AskLogin();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * indice is a position in AlbumItems; a value out of range throws IndexOutOfBoundsException.
	 * The AlbumID it sets is the one the next started file uploads into.
	 */
	public static void SelezionaAlbum(int indice)
	{
		lblCliente.setText(AlbumItems.get(indice).Cliente);
		lblAlbum.setText(AlbumItems.get(indice).Titolo);
		AlbumID=AlbumItems.get(indice).ID;
	}
	/**
	 * Create the application.
	 */
	public LanteriaUploader() {
		initialize();
	}
	/**
	 * Pre-fills the dialog with the stored login. DEFAULT_OPTION shows only an OK button, so
	 * closing the dialog returns CLOSED_OPTION and leaves the stored login untouched.
	 */
	private static void AskLogin() 
	{
		email.setText(Photographer_email);
		password.setText(Photographer_pass);
		JComponent[] inputs = {new JLabel("E-mail"), email, new JLabel("Password"), password};
		    int result = JOptionPane.showConfirmDialog(null, inputs, "Accedi a Lanteria", JOptionPane.DEFAULT_OPTION);
		    if (result == JOptionPane.OK_OPTION)
		    {
		       DoLogin(email.getText(),String.valueOf(password.getPassword()));
		       System.out.println("You entered " +
		                          email.getText());
		    }
		    else {
		       System.out.println("User canceled / closed the dialog, result = " + result);
		    }
	}
	private JTextField txtDirectory;
	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frmLanteriaUploader = new JFrame();
		frmLanteriaUploader.setTitle("Lanteria Uploader 1.1");
		frmLanteriaUploader.setBounds(100, 100, 671, 490);
		frmLanteriaUploader.setResizable(false);
		frmLanteriaUploader.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// With a null layout every component is placed in pixels by setBounds, and the fixed-size
		// frame keeps those positions valid.
		frmLanteriaUploader.getContentPane().setLayout(null);
		
		JMenuBar menuBar = new JMenuBar();
		// The menu bar is added as an ordinary component with its own bounds rather than through
		// setJMenuBar.
		menuBar.setBounds(0, 0, 75, 21);
		frmLanteriaUploader.getContentPane().add(menuBar);
		
		JMenu mnSettings = new JMenu("Settings");
		menuBar.add(mnSettings);
		
		JMenuItem mntmLogin = new JMenuItem("Login");
		mntmLogin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				AskLogin();
			}
		});
		
		
		mntmLogin.setSelectedIcon(null);
		mnSettings.add(mntmLogin);
		
		JLabel lblPhotoFolder = new JLabel("CARTELLA DELLE FOTO DA CARICARE");
		lblPhotoFolder.setBounds(11, 31, 217, 14);
		lblPhotoFolder.setFont(new Font("Arial", Font.BOLD, 11));
		frmLanteriaUploader.getContentPane().add(lblPhotoFolder);
		
		lb_photographer_email = new JLabel("---", SwingConstants.RIGHT);
		lb_photographer_email.setBounds(288, 10, 363, 31);
		lb_photographer_email.setForeground(Color.BLUE);
		lb_photographer_email.setFont(new Font("Arial", Font.BOLD, 18));
		
		frmLanteriaUploader.getContentPane().add(lb_photographer_email);
		
		JButton btnChangePhotoFolder = new JButton("Cambia");
		btnChangePhotoFolder.setBounds(10, 54, 85, 24);
		btnChangePhotoFolder.setFont(new Font("Arial", Font.BOLD, 11));
		// Opens the chooser in the current folder when one is set. Cancelling leaves everything as
		// it was, while a choice is saved under Settings/PhotoDir and the folder is scanned again.
		// If store fails the error is only printed, and the folder is still used for this session.
		btnChangePhotoFolder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				JFileChooser f;

				f = new JFileChooser();
				f.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if(PhotoDir.equals("")==false)
				{
					f.setCurrentDirectory(new File(PhotoDir));
				}
				if(f.showSaveDialog(null) != JFileChooser.APPROVE_OPTION || f.getSelectedFile() == null)
				{
					return;
				}
				PhotoDir =f.getSelectedFile().toString();
				txtDirectory.setText(PhotoDir);
				ini.put("Settings","PhotoDir",PhotoDir); 
				try {
					ini.store();
				} catch (IOException e) {
					e.printStackTrace();
				}
				listfiles(PhotoDir);
			}
		});
		
		
		
		frmLanteriaUploader.getContentPane().add(btnChangePhotoFolder);	
		txtDirectory = new JTextField();
		txtDirectory.setBounds(105, 56, 464, 20);
		frmLanteriaUploader.getContentPane().add(txtDirectory);
		txtDirectory.setColumns(10);
		
		JSeparator separator = new JSeparator();
		separator.setBounds(0, 86, 665, 2);
		frmLanteriaUploader.getContentPane().add(separator);
		
		JLabel lblAlbumSuCui = new JLabel("ALBUM SU CUI CARICARE LE NUOVE FOTO");
		lblAlbumSuCui.setBounds(288, 92, 264, 14);
		lblAlbumSuCui.setFont(new Font("Arial", Font.BOLD, 11));
		frmLanteriaUploader.getContentPane().add(lblAlbumSuCui);
		
		JLabel lblClientetitle = new JLabel("CLIENTE");
		lblClientetitle.setBounds(105, 92, 60, 14);
		lblClientetitle.setFont(new Font("Arial", Font.BOLD, 11));
		frmLanteriaUploader.getContentPane().add(lblClientetitle);
		
		lblCliente = new JLabel("CLIENTE");
		lblCliente.setBounds(105, 110, 166, 14);
		lblCliente.setForeground(Color.BLUE);
		lblCliente.setFont(new Font("Arial", Font.BOLD, 11));
		frmLanteriaUploader.getContentPane().add(lblCliente);
		
		JButton btnChangeAlbum = new JButton("Cambia");
		btnChangeAlbum.setBounds(10, 96, 85, 24);
		btnChangeAlbum.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
		
				// Opens a separate ChooseAlbum window without blocking this one.
				ChooseAlbum choose = new ChooseAlbum();
				choose.setVisible(true);
			}
		});
		btnChangeAlbum.setFont(new Font("Arial", Font.BOLD, 11));
		frmLanteriaUploader.getContentPane().add(btnChangeAlbum);
		
		lblAlbum = new JLabel("ALBUM");
		lblAlbum.setBounds(288, 110, 363, 14);
		lblAlbum.setForeground(Color.BLUE);
		lblAlbum.setFont(new Font("Arial", Font.BOLD, 11));
		frmLanteriaUploader.getContentPane().add(lblAlbum);
		
		JSeparator separator_1 = new JSeparator();
		separator_1.setBounds(0, 128, 665, 2);
		frmLanteriaUploader.getContentPane().add(separator_1);
		
		progressBar = new JProgressBar();
		progressBar.setBounds(10, 443, 511, 14);
		// This starting value is overwritten by the UpdateProgress call at the end of initialize.
		progressBar.setValue(50);
		frmLanteriaUploader.getContentPane().add(progressBar);
		
		// Set before the ini is read so these values are non-null even if loading stops early.
		Photographer_email = "";
		Photographer_pass = "";
		AlbumItems = new ArrayList<Album>();
		//CARICA CONFIGURAZIONE DA FILE INI
		try {
			
			// The file is resolved against the working directory, so the settings depend on where
			// the program is started. A missing file is created empty so that later stores have a
			// target. If the file neither exists nor can be created, initialize returns here and
			// the rest of the window is never built.
			File inioutfile = new File("config.ini" , "");
			if(inioutfile.exists()==true || inioutfile.createNewFile()==true)
			{
				inifile = new Ini(new File(inioutfile.getAbsolutePath()));
			}
			else
			{
				return;
			}

			 
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// A second object reads the same file; load errors are only printed, and the values then
		// come back null and fall to the defaults below.
		ini = new Wini();
		ini.setFile(new File("config.ini"));
		try {
			ini.load();
		} catch (InvalidFileFormatException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} 
		Photographer_email = ini.get("datilogin", "email", String.class);
		Photographer_pass = ini.get("datilogin", "pass", String.class);
		PhotoDir = ini.get("Settings", "PhotoDir", String.class);
		Server = ini.get("Settings", "Server", String.class);
		if (Photographer_email==null)
		{
			Photographer_email = "";
		}
		if (Photographer_pass==null)
		{
			Photographer_pass = "";
		}
		if (PhotoDir == null)
		{
			PhotoDir = "";
		}
		// This default server is used only in memory and is not written to the ini.
		if (Server == null)
		{
			Server = "http://203.0.113.10";
		}

		JLabel lblSoggettoDelleFoto = new JLabel("SOGGETTO DELLE FOTO");
		lblSoggettoDelleFoto.setBounds(10, 135, 264, 14);
		lblSoggettoDelleFoto.setFont(new Font("Arial", Font.BOLD, 11));
		frmLanteriaUploader.getContentPane().add(lblSoggettoDelleFoto);
		
		txtphotosubject = new javax.swing.JTextField(); 
		txtphotosubject.setBounds(10, 154, 261, 20);
		txtphotosubject.setColumns(10);
		frmLanteriaUploader.getContentPane().add(txtphotosubject);
		
		JLabel lblApplicaWatermark = new JLabel("APPLICA WATERMARK");
		lblApplicaWatermark.setBounds(288, 135, 264, 14);
		lblApplicaWatermark.setFont(new Font("Arial", Font.BOLD, 11));
		frmLanteriaUploader.getContentPane().add(lblApplicaWatermark);
		
		JButton btnStart = new JButton("START");
		btnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Starts only when no run is active, the folder holds at least one JPEG and an
				// album is chosen. Only the first file is started here; each later one is started
				// by UploadFile.
				if(uploading==false && filestoupload.isEmpty()==false && AlbumID!=null)
				{
					logarea.setText("");
					uploading = true;
					interrompi = false;
					indextoupload=0;
					UploadFileAsync(filestoupload.get(indextoupload).getAbsolutePath());
				}
			}
		});
		btnStart.setBounds(436, 137, 97, 39);
		btnStart.setFont(new Font("Arial", Font.BOLD, 14));
		frmLanteriaUploader.getContentPane().add(btnStart);
		
		JButton btnStop = new JButton("STOP");
		btnStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// STOP only raises the flag. The file in progress still finishes, and the chain
				// ends before the next one begins. When no run is active the flag stays raised
				// until START clears it.
				if(interrompi==false)
				{
					interrompi = true;
				}
			}
		});
		btnStop.setBounds(554, 137, 97, 39);
		btnStop.setFont(new Font("Arial", Font.BOLD, 14));
		frmLanteriaUploader.getContentPane().add(btnStop);
		
		
		JLabel lblFoto = new JLabel("FOTO :");
		lblFoto.setBounds(578, 60, 43, 14);
		lblFoto.setFont(new Font("Arial", Font.BOLD, 11));
		frmLanteriaUploader.getContentPane().add(lblFoto);
		
		lblphotocount = new JLabel("0", SwingConstants.RIGHT);
		lblphotocount.setBounds(614, 59, 38, 14);
		lblphotocount.setForeground(Color.BLUE);
		lblphotocount.setFont(new Font("Arial", Font.BOLD, 12));
		frmLanteriaUploader.getContentPane().add(lblphotocount);
		// Shows the folder loaded from the ini, or an empty field when none was set.
		txtDirectory.setText(PhotoDir);
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(11, 185, 640, 247);
		frmLanteriaUploader.getContentPane().add(scrollPane);
		
		logarea = new JTextArea();
		logarea.setText("");
		logarea.setLineWrap(true);
		logarea.setEditable(false);
		logarea.setAutoscrolls(true);
		// ALWAYS_UPDATE moves the caret with every append, so the view stays on the newest line
		// even when the text comes from the upload threads.
		DefaultCaret caret = (DefaultCaret)logarea.getCaret();
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		scrollPane.setViewportView(logarea);
		
		// The starting texts of this label and the next are replaced by UpdateProgress at the end
		// of initialize.
		lbperc = new JLabel("100%", SwingConstants.RIGHT);
		lbperc.setForeground(Color.BLUE);
		lbperc.setFont(new Font("Arial", Font.BOLD, 14));
		lbperc.setBounds(520, 443, 38, 14);
		frmLanteriaUploader.getContentPane().add(lbperc);
		
		lb_upload_count = new JLabel("1000 / 1000", SwingConstants.RIGHT);
		lb_upload_count.setForeground(Color.RED);
		lb_upload_count.setFont(new Font("Arial", Font.BOLD, 14));
		lb_upload_count.setBounds(566, 443, 84, 14);
		frmLanteriaUploader.getContentPane().add(lb_upload_count);
		
		
		// The tighter FlowLayout gaps let both radio buttons fit in the 128 by 21 panel.
		Panel panel = new Panel();
		FlowLayout flowLayout = (FlowLayout) panel.getLayout();
		flowLayout.setVgap(0);
		flowLayout.setHgap(2);
		panel.setBounds(284, 153, 128, 21);
		cbkwatermarkyes = new JRadioButton("SI");
		cbkwatermarkyes.setSelected(true);
		cbkwatermarkno = new JRadioButton("NO");
		// The group makes SI and NO exclusive; the upload sends usewatermark "1" only while SI is
		// selected.
		ButtonGroup group = new ButtonGroup( );
		group.add(cbkwatermarkyes);
		group.add(cbkwatermarkno);
		
		panel.add(cbkwatermarkyes);
		panel.add(cbkwatermarkno);
		frmLanteriaUploader.getContentPane().add(panel);
		
		// A stored folder that still exists is scanned at startup. A folder that is gone is
		// cleared in memory and in the ini object, but config.ini keeps the old value until a
		// later store, such as a login or a folder change, writes it.
		if(PhotoDir.equals("")==false)
		{
			Path path = Paths.get(PhotoDir);
			if(Files.exists(path))
			{
				listfiles(PhotoDir);
			
			}
			else
			{
				PhotoDir="";
				ini.put("Settings","PhotoDir",PhotoDir); 
				txtDirectory.setText(PhotoDir);
			}
		}
		// prefs is built from the first ini reader, not from the one that store writes.
		prefs = new IniPreferences(inifile);
		
		// Puts the counters in line with the scanned list, for example "0/12" and 0% for twelve
		// JPEGs.
		UpdateProgress();
	}
	/**
	 * Replaces the list with the regular files directly in the folder that start like a JPEG, and
	 * ignores subfolders. listFiles returns null for a path that is not a directory or cannot be
	 * read, and that case becomes an empty list with a count of 0.
	 */
	public void listfiles(String directoryName)
	{
		filestoupload.clear();
		File directory = new File(directoryName);

		// get all the files from a directory
		File[] fList = directory.listFiles();
		if(fList == null)
		{
			fList = new File[0];
		}
		for (File file : fList) {
			if (file.isFile()) {
				try {
					if(isJPEG(file)==true)
					{
						filestoupload.add(file);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (file.isDirectory()) {
			}
		}
		lblphotocount.setText(String.valueOf(filestoupload.size()));
		
	}
	/**
	 * Reads the first four bytes as one big-endian int. ORing with 0xffff forces the low two bytes
	 * to ff, so only the first two bytes are compared with FF D8. For example, FF D8 FF E0 gives
	 * 0xFFD8FFE0 | 0xFFFF = 0xFFD8FFFF, which is true, while a PNG header 89 50 4E 47 gives
	 * 0x8950FFFF, which is false.
	 */
	private static Boolean isJPEG(File filename) throws Exception {
	    DataInputStream ins = new DataInputStream(new BufferedInputStream(
	          new FileInputStream(filename)));
	    try {
	      if ((ins.readInt() | 0xffff) == 0xffd8ffff) { // JPEG SOI marker followed by any marker
	        return true;
	      } else {
	        return false;
	      }
	    } finally {
	      ins.close();
	    }
	  }
	/**
	 * Returns the 32-character lowercase hex MD5 computed by commons-codec. When the file is
	 * missing or unreadable the error is printed and "" is returned, which UploadFile still sends
	 * as the md5 field.
	 */
	public static String getmd5new(String filename) {
		String result="";
		FileInputStream fis;
		try {
			fis = new FileInputStream(new File(filename));
			result = DigestUtils.md5Hex(fis);
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	/**
	 * A lowercase hex digit for each nibble value from 0 to 15.
	 */
	private static final char[] HEX_DIGITS =
	  {    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'  };

	/**
	 * The read loop discards the data, but every byte it pulls passes through the
	 * DigestInputStream, so reading to the end is what feeds the digest in 8 KB steps.
	 */
	public static String GetMd5FromFile(String filename)
	{
		MessageDigest md=null;
		byte[] digest= null;
		try {
		     md = MessageDigest.getInstance("MD5");
		    
		    InputStream is=Files.newInputStream(Paths.get(filename));
		    DigestInputStream dis=new DigestInputStream(is, md);
		    byte[] buffer = new byte[8192];
		    while (dis.read(buffer) != -1) {}
		    dis.close();
		    digest= md.digest();
		} catch (NoSuchAlgorithmException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		
        byte[] data = digest;
        int dataLength = data.length;

        // Each byte becomes two characters; shifting left by one doubles the length, so 16 MD5
        // bytes give 32 characters.
        char[] out = new char[dataLength << 1];

        int j = 0;
        for (int i = 0; i < dataLength; i++) {
            // The mask comes before the shift because a byte widens to a sign-extended int. For
            // 0xA5 (-91), 0xF0 & -91 = 0xA0, and shifting gives 10, which is 'a'; 0x0F & -91 = 5,
            // which is '5'. Without the mask, -91 >>> 4 would be a huge index.
            out[j++] = HEX_DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = HEX_DIGITS[0x0F & data[i]];
        }

        return new String(out);
		
	}
	
	/**
	 * Does the same as GetMd5FromFile but lets errors reach the caller. is is reassigned to the
	 * digest wrapper, so the finally block closes the wrapper and, through it, the file stream.
	 */
	public static String getMD5(String file) throws NoSuchAlgorithmException, IOException {
		MessageDigest md = MessageDigest.getInstance("MD5");

		InputStream is=Files.newInputStream(Paths.get(file));
		try {
		    is = new DigestInputStream(is, md);
		    byte[] buffer = new byte[8192];
		    while (is.read(buffer) != -1) {}

		} finally {
		    is.close();
		}

		
        byte[] data = md.digest();
        int dataLength = data.length;

        char[] out = new char[dataLength << 1];

        int j = 0;
        for (int i = 0; i < dataLength; i++) {
            out[j++] = HEX_DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = HEX_DIGITS[0x0F & data[i]];
        }

        return new String(out);
		}
	
	/**
	 * Each file gets its own thread, so the network I/O never blocks the event thread. The chain
	 * stays single-file because each thread starts the next only after its own requests have
	 * ended.
	 */
	public static void UploadFileAsync(final String filenamepath)
	{

		
		Thread thread = new Thread(new Runnable() {
			public void run() {
				UploadFile(filenamepath);				
			}
		});
		thread.start();
	}
	/**
	 * Returns the shooting day as yyyy-MM-dd, taken from the EXIF DateTimeOriginal tag. When the
	 * EXIF directory or the tag is missing, or reading fails, it uses the file's modification time
	 * formatted in the default time zone instead.
	 */
	public static String GetFileDatefromExif(String filenamepath)
	{
		File f = new File(filenamepath);
		try {
			ExifSubIFDDirectory exif = ImageMetadataReader.readMetadata(f).getFirstDirectoryOfType(ExifSubIFDDirectory.class);
			String scatto = exif == null ? null : exif.getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
			if(scatto != null)
			{
				// "yyyy:MM:dd HH:mm:ss", the day as written: no time zone shifts it
				return scatto.substring(0, 10).replace(':', '-');
			}
		} catch (ImageProcessingException | IOException e) {
			e.printStackTrace();
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(f.lastModified()));
	}
	
	public static void UploadFile(String filenamepath)
	{
		// The NTLM proxy credentials are built on every call but take effect only when useproxy is
		// true.
		NTCredentials ntCreds = new NTCredentials("proxyuser","PROXY_PASSWORD","workstation","DOMAIN");
		BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(new AuthScope("proxy.example", 8080),ntCreds);

		HttpClientBuilder clientBuilder = HttpClientBuilder.create();
		// Without the explicit proxy, the JVM's standard proxy and SSL system properties still
		// apply.
		clientBuilder.useSystemProperties();

		if(useproxy)
		{
			clientBuilder.setProxy(new HttpHost("proxy.example", 8080));
			clientBuilder.setDefaultCredentialsProvider(credsProvider);
			clientBuilder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
		}

		CloseableHttpClient httpclient = clientBuilder.build();
		HttpPost requestexist = new HttpPost(Server + "/exists_photo_db");
		// The album and MD5 are read once, so the existence check and the upload of this file use
		// the same values even if the selection changes in the meantime.
		String aid = AlbumID;
		String md5 = getmd5new(filenamepath);
		
		String datafile = GetFileDatefromExif(filenamepath);
		
	    HttpPost requestupload = new HttpPost(Server + "/upload_photography_app");      
	   
		try {
			
			MultipartEntityBuilder builder1 = MultipartEntityBuilder.create( );
			// The existence check sends only the album ID and the MD5, with no login fields.
			builder1.addTextBody("aid", aid ,ContentType.TEXT_PLAIN);
			builder1.addTextBody("md5", md5, ContentType.TEXT_PLAIN);
			HttpEntity multipart = builder1.build();

			requestexist.setEntity(multipart);
			
			// The log numbers files from 1, so index 0 appears as "1)".
			logarea.append("\r\n"+String.valueOf(indextoupload+1)+") Verifica foto : "+filenamepath);
			    
			CloseableHttpResponse response = httpclient.execute(requestexist);
			HttpEntity entity = response.getEntity();
			String responseString = EntityUtils.toString(entity);
	 	   	
			
			// Any status other than 200 on the check ends the run through SetInterrupted.
			if (response.getStatusLine().getStatusCode() == 200)
			{
				// " 0" means the photo is not yet in the album
				if (responseString.equals(" 0"))
				{
					logarea.append("\r\n- Non trovata , caricamento file in corso... ");
					
					MultipartEntityBuilder builderupload = MultipartEntityBuilder.create( );
					
					// The upload repeats the login on every file, together with the date from
					// GetFileDatefromExif, the album, the MD5, the subject and the watermark
					// choice.
					builderupload.addTextBody("email", Photographer_email ,ContentType.TEXT_PLAIN);
					builderupload.addTextBody("pass", Photographer_pass ,ContentType.TEXT_PLAIN);
					builderupload.addTextBody("data", datafile ,ContentType.TEXT_PLAIN);
					builderupload.addTextBody("aid", aid ,ContentType.TEXT_PLAIN);
					builderupload.addTextBody("md5", md5, ContentType.TEXT_PLAIN);
					builderupload.addTextBody("subject", txtphotosubject.getText(), ContentType.TEXT_PLAIN);
					
					if(cbkwatermarkyes.isSelected()==true)
					{
						builderupload.addTextBody("usewatermark", "1", ContentType.TEXT_PLAIN);
					}
					else
					{
						builderupload.addTextBody("usewatermark", "0", ContentType.TEXT_PLAIN);
					}
					
					File f = new File(filenamepath);
					// The file content is streamed as a binary part named after the file.
					builderupload.addBinaryBody("file", new FileInputStream(f),
							ContentType.APPLICATION_OCTET_STREAM, f.getName());
					
					HttpEntity multipartupload = builderupload.build();
					
					
					
				    requestupload.setEntity(multipartupload);
				    logarea.append("\r\n Invio file in corso...");
					response = httpclient.execute(requestupload);
					entity = response.getEntity();
					responseString = EntityUtils.toString(entity);
					// Only a 200 response whose body is exactly " ok", with the leading space,
					// counts as sent. Any failure is just logged, and the run still moves on to
					// the next file.
					if (response.getStatusLine().getStatusCode() == 200)
					{
						if(responseString.equals(" ok")) 
						{
							logarea.append("\r\n File inviato correttamente");
						}
						else
						{
							logarea.append("\r\n Errore nell'invio File");
						}
					}
					else
					{
						logarea.append("\r\n Errore Server : File Non inviato");
					}
				
					// continue with the next file on a new thread, unless stopped or done
					UpdateProgress();
					indextoupload = indextoupload+1;
					// Going past the last index ends the run through SetFinished; otherwise STOP
					// decides between starting the next file and stopping.
					if(indextoupload<filestoupload.size())
					{
						if(interrompi==false)
						{
							UploadFileAsync(filestoupload.get(indextoupload).getAbsolutePath());
						}
						else
						{
							SetInterrupted();
						}
					}
					else
					{
						SetFinished();
					}
					
					
					
				}
				else
				{
					// Any 200 answer other than " 0" counts as already stored, so the file is
					// skipped but still counts toward progress.
					logarea.append("\r\n- File gia' esistente in archivio ");
					
			
					UpdateProgress();
					indextoupload =indextoupload+1;
					
					if(indextoupload<filestoupload.size())
					{
						if(interrompi==false)
						{	
							UploadFileAsync(filestoupload.get(indextoupload).getAbsolutePath());
						}
						else
						{
							SetInterrupted();
						}
					}
					else
					{
						SetFinished();
					}
			
				}
				
			}
			else
			{
				SetInterrupted();
			}
			UpdateProgress();
		
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			requestexist.releaseConnection();
			SetInterrupted();
		} catch (IOException e) {
			e.printStackTrace();
			requestexist.releaseConnection();
			SetInterrupted();
		} 
		finally {
			requestexist.releaseConnection();
			// A new client is built per file and closed here on every path.
			HttpClientUtils.closeQuietly(httpclient);
		}
		
	}
	/**
	 * Clears both flags so START works again and leaves indextoupload where the run stopped, so
	 * the counters show how far it got. The next START begins again at index 0, and files the
	 * server reports as present are skipped by the check.
	 */
	public static void SetInterrupted()
	{
		interrompi=false;
		uploading=false;
		UpdateProgress();
		logarea.append("\r\n\r\nOperazione interrotta!");
	}
	/**
	 * The dialog is modal and shown from the upload thread, so that thread waits until it is
	 * dismissed before its final UpdateProgress.
	 */
	public static void SetFinished()
	{
		uploading=false;
		logarea.append("\r\n\r\nOperazione completata!");
		UpdateProgress();
		
		JOptionPane.showMessageDialog(null,"Operazione completata!", "Caricamento foto nell'album" , JOptionPane.INFORMATION_MESSAGE);
	}
	/**
	 * The percentage is computed as a float and then truncated. With 3 files and index 2, it is
	 * 33.333334 × 2 = 66.66667, shown as 66%. An empty list shows 0/0 and 0%.
	 */
	public static void UpdateProgress()
	{
		if(filestoupload!=null)
		{
			lb_upload_count.setText(String.valueOf(indextoupload)+"/"+ String.valueOf(filestoupload.size()));
			if(filestoupload.size()>0)
			{
				int perc = (int) ((100f/filestoupload.size())*indextoupload);
				if(indextoupload==0)
				{
					lbperc.setText("0%");
					progressBar.setValue(0);
				}
				else
				{
					lbperc.setText(String.valueOf(perc)+"%");
					progressBar.setValue(perc);
				}
			}
			else
			{
				lbperc.setText("0%");
				progressBar.setValue(0);
				lb_upload_count.setText("0/0");
			}
		}
		else
		{
			lbperc.setText("0%");
			progressBar.setValue(0);
			lb_upload_count.setText("0/0");
		}
	}
	/**
	 * A 200 response whose body is anything other than " -1" counts as a login. The credentials
	 * are then stored in datilogin and the body is parsed as the album list. A rejected login or
	 * another status changes nothing and shows no message.
	 */
	public static void DoLogin(String email, String pass)
	{
		NTCredentials ntCreds = new NTCredentials("proxyuser","PROXY_PASSWORD","workstation","DOMAIN");
		BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(new AuthScope("proxy.example", 8080),ntCreds);

		HttpClientBuilder clientBuilder = HttpClientBuilder.create();
		clientBuilder.useSystemProperties();

			if(useproxy)
			{
			clientBuilder.setProxy(new HttpHost("proxy.example", 8080));
			clientBuilder.setDefaultCredentialsProvider(credsProvider);
			clientBuilder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
			}

		CloseableHttpClient httpclient = clientBuilder.build();
	    
	    HttpPost request = new HttpPost(Server + "/api/getuseralbumlist");      
	   
		try {
			
			
			MultipartEntityBuilder builder1 = MultipartEntityBuilder.create( );
			builder1.addTextBody("email", email ,ContentType.TEXT_PLAIN);
			builder1.addTextBody("pass", pass, ContentType.TEXT_PLAIN);
			HttpEntity multipart = builder1.build();

			request.setEntity(multipart);
			    
			CloseableHttpResponse response = httpclient.execute(request);
			HttpEntity entity = response.getEntity();
			String responseString = EntityUtils.toString(entity);
	 	   	
			
			if (response.getStatusLine().getStatusCode() == 200)
			{
				// " -1" means the login was rejected
				if (responseString.equals(" -1")==false)
				{
					Photographer_email = email;
					Photographer_pass = pass;
					ini.put("datilogin","email",email); 
					ini.put("datilogin","pass",pass); 
					// If store throws, the in-memory login is already replaced, but the label and
					// the album list are not updated, because the catch below skips them.
					ini.store();
					lb_photographer_email.setText(Photographer_email);
					logarea.setText("Accesso effettuato con successo.");
					PopulateAlbums(responseString );
				}
				
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			request.releaseConnection();
		} catch (IOException e) {
			e.printStackTrace();
			request.releaseConnection();
		} 
		finally {
			request.releaseConnection();
			HttpClientUtils.closeQuietly(httpclient);
		}
	}
	/**
	 * Splits the response into albums and each album into fields, and passes the first four fields
	 * in order to Album. For example, "a##b##c##d||e##f" yields one album, because the second
	 * piece has only two fields and is skipped. The i passed along is the position in the split,
	 * so after a skip it no longer matches the position in AlbumItems.
	 */
	private static void PopulateAlbums(String input) {
        

		AlbumItems.clear();
		// albums are separated by "||", their fields by "##"
		String[] albums = input.split("\\|\\|");

		for(int i=0; i < albums.length;i++)
		{
			String[] valorialbum = albums[i].split("\\#\\#");
			if(valorialbum.length < 4)
			{
				continue;
			}
			Album album = new Album(valorialbum[0],valorialbum[1], valorialbum[2],valorialbum[3], i);
			AlbumItems.add(album);
		}
		
		logarea.append("\r\nAlbum trovati : "+ String.valueOf(AlbumItems.size()));
		// The first album is selected at once, as SelezionaAlbum(0) would do, so START can run
		// straight after login. With an empty list the previous selection and AlbumID stay as they
		// were.
		if(AlbumItems.isEmpty()==false)
		{
			lblCliente.setText(AlbumItems.get(0).Cliente);
			lblAlbum.setText(AlbumItems.get(0).Titolo);
			AlbumID=AlbumItems.get(0).ID;
		}
		
		// Refreshes the counters after the album list changes.
		UpdateProgress();
       
    }
}
