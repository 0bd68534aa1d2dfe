package com.rd.automat.model;

import java.util.Comparator;

public class CupboardSort implements Comparator {
	@Override
	public int compare(Object o1, Object o2) {
		Cupboard c1 = (Cupboard)o1;
		Cupboard c2 = (Cupboard)o2;
			
		// Ascending by sort. Equal sort values give 0.
		return  c1.getSort()>c2.getSort()?1:(c1.getSort()<c2.getSort()?-1:0);
	}
}
