/*
 * Holds one album's ID, title, type, client and index; the album picker lists and filters albums
 * by client and title.
 */
package com.lanteria.uploader;

public class Album {

	String ID;
	String Titolo;
	String Tipo;
	String Cliente;
	int indice;
	
	/**
	 * Stores the arguments as given, without checks; a null client or title breaks the picker's
	 * case-insensitive search.
	 */
	public Album (String aID, String aTitolo, String aTipo, String aCliente, int aindice) {
		ID = aID;
		Titolo = aTitolo;
		Tipo = aTipo;
		Cliente = aCliente;
		indice = aindice;	
	}

}
