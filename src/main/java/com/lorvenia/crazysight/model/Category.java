/*
 * Describes a category with its id, name and list of groups; each group carries an id, name,
 * description and avatar URL.
 */
package com.lorvenia.crazysight.model;

import java.util.List;

public class Category extends Bean {
	private String category_name;
	private int category_id;
	public String getCategory_name() {
		return category_name;
	}

	public int getCategory_id() {
		return category_id;
	}

	/**
	 * Returns the field reference, not a copy; it is null until the field is assigned.
	 */
	public List<Group> getGroups() {
		return groups;
	}

	private List<Group> groups;

	public static class Group extends Bean {
		private String group_name;
		private int group_id;
		private String group_description;

		private String avatar_url;

		public String getGroup_name() {
			return group_name;
		}

		public int getGroup_id() {
			return group_id;
		}

		public String getGroup_description() {
			return group_description;
		}

		public String getAvatar_url() {
			return avatar_url;
		}
	}
}
