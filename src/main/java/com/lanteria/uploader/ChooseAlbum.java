package com.lanteria.uploader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Modal album picker; the chosen album's position in LanteriaUploader.AlbumItems is handed to
 * LanteriaUploader.SelezionaAlbum.
 */
public class ChooseAlbum extends JDialog {
	private final JPanel contentPanel = new JPanel();
	private String Albumname;
	private JTextField txtCerca;
	JList listAlbums;
	DefaultListModel model = new DefaultListModel();
	static ChooseAlbum dialog;
	/**
	 * Maps each visible list row to its index in AlbumItems; row n of the model matches
	 * indici.get(n), so both must be rebuilt together.
	 */
	public static ArrayList<Integer> indici = new ArrayList<Integer>();
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			dialog = new ChooseAlbum();
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the dialog.
	 */
	public ChooseAlbum() {		
		setResizable(false);
		setForeground(Color.BLACK);
		setTitle("Scegli l'album");
		setModal(true);
		setBounds(100, 100, 516, 354);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		JLabel lblCerca = new JLabel("CERCA");
		lblCerca.setFont(new Font("Arial", Font.BOLD, 11));
		lblCerca.setBounds(10, 11, 48, 14);
		contentPanel.add(lblCerca);
		
		txtCerca = new JTextField();
		txtCerca.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent arg0) {
				// Refilters on every key release, so the list follows each typed character.
				CaricaLista(txtCerca.getText());
			}
		});
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(10, 35, 490, 247);
		contentPanel.add(scrollPane);
		
		listAlbums = new JList(model);		
		listAlbums.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				if (evt.getClickCount() == 2) {
					// nothing selected: ignore the double click
					if (listAlbums.getSelectedIndex() < 0) {
						return;
					}
					// The selected row is translated through indici, since after filtering the row
					// number differs from the AlbumItems index.
					LanteriaUploader.SelezionaAlbum(indici.get(listAlbums.getSelectedIndex()));
					dispose();
		        }
			}
		});
		scrollPane.setViewportView(listAlbums);		
		
		txtCerca.setBounds(68, 8, 432, 20);
		contentPanel.add(txtCerca);
		txtCerca.setColumns(10);
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// nothing selected: keep the dialog open
				if (listAlbums.getSelectedIndex() < 0) {
					return;
				}
				LanteriaUploader.SelezionaAlbum(indici.get(listAlbums.getSelectedIndex()));
				dispose();
			}
		});
		okButton.setActionCommand("OK");
		buttonPane.add(okButton);
		getRootPane().setDefaultButton(okButton);
		
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				dispose();
			}
		});
		cancelButton.setActionCommand("Cancel");
		buttonPane.add(cancelButton);
		// Runs after all widgets exist, filling the list unfiltered before the dialog shows.
		CaricaLista("");
	}

	/**
	 * Rebuilds the model and indici from AlbumItems, keeping albums whose client or title contains
	 * the search text, ignoring case.
	 */
	private void CaricaLista(String search) {
		model.removeAllElements();
		indici.clear();
		int oggetto = 0;
		
		for (int i = 0; i < LanteriaUploader.AlbumItems.size(); i++) {
			String Cliente = LanteriaUploader.AlbumItems.get(i).Cliente;
			String Titolo = LanteriaUploader.AlbumItems.get(i).Titolo;
			
			// Reference comparison: only the "" literal from the constructor matches here; an
			// emptied text field takes the contains branch, which also keeps every album.
			if (search == "") {
		    	    model.add(oggetto, Cliente + " - " + Titolo);
			    indici.add(i);
			    oggetto++;
			} else if (Cliente.toLowerCase().contains(search.toLowerCase()) || Titolo.toLowerCase().contains(search.toLowerCase())) {		    
			    model.add(oggetto, Cliente + " - " + Titolo);
			    indici.add(i);
			    oggetto++;
			}
		}
	}

	public String Getalbumname() {
		return "pippo";
	}
}
