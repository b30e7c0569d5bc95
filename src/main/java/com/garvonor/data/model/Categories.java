/*
 * Gson target for a list of categories, compared by content so that two parsed lists can be
 * checked entry by entry.
 */
package com.garvonor.data.model;

import java.util.ArrayList;
import java.util.List;

public class Categories {
	
	public class Category {
		
		private String name;
		private String text;
		private String image;

		public String getName() {
			return name;
		}
		
		public String getText() {
			// Turns a missing text into "", which lets equals compare texts without a null check.
			if (text==null)
			{
				text="";
			}   
			return text;
		}
		
		public String getImage() {
			return image;
		}
		
		/**
		 * Compares name, text and image. Any exception, such as a null name or image or a
		 * non-Category argument, falls back to identity.
		 */
		public boolean equals(Object obj) {
			boolean result;
			try {
				Category category = (Category) obj;
				result = this.getName().equals(category.getName())
						&& this.getText().equals(category.getText())
						&& this.getImage().equals(category.getImage());
			} catch (Exception ex) {
				result = super.equals(obj);
			}

			return result;
		}
	}

	private List<Category> categories;

	public List<Category> getCategories() {
		if (categories == null || categories.size() == 0)
			categories = new ArrayList<Category>();
		return categories;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equal only with the same size and equal entries in the same order: [A, B] against [B, A]
		// is false.
		try {
			Categories other = (Categories) obj;
			if (this.categories.size() == other.getCategories().size()) {
				int index = 0;
				while (index < this.categories.size()
						&& this.categories.get(index).equals(
								other.getCategories().get(index))) {
					index++;
				}

				if (index == this.categories.size())
					return true;
			}
		} catch (Exception ex) {
			return super.equals(obj);
		}

		return false;
	}
}
