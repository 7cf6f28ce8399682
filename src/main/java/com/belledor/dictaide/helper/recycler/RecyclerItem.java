/*
 * Holds one list entry as three strings; the list constructor stores item2 and item3 as JSON made
 * by GsonUtils. Equality compares all three strings, while the hash uses only item1, which still
 * agrees with equals; hashCode throws NullPointerException when item1 is null.
 */
package com.belledor.dictaide.helper.recycler;

import com.belledor.dictaide.utils.GsonUtils;

import java.util.List;

public class RecyclerItem {
	public String item1, item2, item3;
	
	public RecyclerItem() {
	    this("item1", "item2", "item3");
	}
	
	public RecyclerItem(String item1, List<String> item2, List<String> item3) {
	    this.item1 = item1;
	    this.item2 = GsonUtils.arrayListToJson(item2);
	    this.item3 = GsonUtils.arrayListToJson(item3);
	}
	
	public RecyclerItem(String item1, String item2, String item3) {
	    this.item1 = item1;
	    this.item2 = item2;
	    this.item3 = item3;
	}
	
	@Override
	public int hashCode() {
	    return item1.hashCode();
	}

	@Override
	public boolean equals(Object object) {
	    boolean isEqual = false;

	    if (object instanceof RecyclerItem) {
	        RecyclerItem recycler = (RecyclerItem) object;
	        isEqual = (this.item1.equals(recycler.item1) && this.item2.equals(recycler.item2) && this.item3.equals(recycler.item3));
	    }

	    return isEqual;
	}
}
