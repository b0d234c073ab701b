/*
 * Keeps three OrderedHashTable collections, for read, removed and favorite articles, in one
 * Serializable object so they are saved and restored together.
 */
package objects;

import java.io.Serializable;

import stuff.Utils.OrderedHashTable;

public class SavedArticles implements Serializable {
	/**
	 * A fixed ID lets saved data keep reading back after compatible changes to the class.
	 */
	private static final long serialVersionUID = -337548894602953655L;
	private		OrderedHashTable		readArticles;
	private		OrderedHashTable		removedArticles;
	private		OrderedHashTable		favoriteArticles;
	
	/**
	 * All three tables are created up front, so the getters return non-null tables for a new
	 * instance unless a setter later replaces one with null.
	 */
	public SavedArticles (){
		readArticles = new OrderedHashTable();
		removedArticles = new OrderedHashTable();
		favoriteArticles = new OrderedHashTable();
	}
	
	public OrderedHashTable getReadArticles() {
		return readArticles;
	}
	public void setReadArticles(OrderedHashTable readArticles) {
		this.readArticles = readArticles;
	}
	public OrderedHashTable getRemovedArticles() {
		return removedArticles;
	}
	public void setRemovedArticles(OrderedHashTable removedArticles) {
		this.removedArticles = removedArticles;
	}
	public OrderedHashTable getFavoriteArticles() {
		return favoriteArticles;
	}
	public void setFavoriteArticles(OrderedHashTable favoriteArticles) {
		this.favoriteArticles = favoriteArticles;
	}


}
