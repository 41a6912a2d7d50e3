/*
 * Groups int resource identifiers in a nested StringIds class, which other code reads as static
 * fields.
 */
package com.app.updater.library.core;

public final class UpdateResources {
	/**
	 * Most fields are initialised with literals and are compile-time constants, so the compiler
	 * copies their values into any class that reads them. A class compiled against an older value
	 * keeps that value until it is recompiled.
	 */
	public static final class StringIds {
		public static final int abc_action_bar_home_description = 0x7f100000;
		public static final int abc_action_bar_up_description = 0x7f100001;
		public static final int abc_action_menu_overflow_description = 0x7f100002;
		public static final int abc_action_mode_done = 0x7f100003;
		public static final int abc_activity_chooser_view_see_all = 0x7f100004;
		public static final int abc_activitychooserview_choose_application = 0x7f100005;
		public static final int abc_searchview_description_clear = 0x7f10001f;
		public static final int abc_searchview_description_query = 0x7f100020;
		public static final int abc_searchview_description_search = 0x7f100021;
		public static final int abc_searchview_description_submit = 0x7f100022;
		public static final int abc_searchview_description_voice = 0x7f100023;
		public static final int abc_shareactionprovider_share_with = 0x7f100024;
		public static final int abc_shareactionprovider_share_with_application = 0x7f100025;
		public static final int autoupdate_cancel = 0x7f100030;
		public static final int autoupdate_checking = 0x7f100031;
		public static final int autoupdate_confirm = 0x7f100032;
		public static final int autoupdate_no_update = 0x7f100033;
		public static final int autoupdate_skip = 0x7f100035;
		public static final int autoupdate_update_tips = 0x7f100036;
		/**
		 * These three are blank finals. Java requires each to be assigned exactly once, which the
		 * static block below does.
		 */
		public static final int preference_key_next_check_update_time;
		public static final int preference_key_skip_check_update_version_code;
		public static final int preference_name;

		static {
			// Because they are assigned at run time, these are not constant expressions. They
			// cannot be used as switch case labels or annotation values, but callers read the
			// current value without recompiling.
			preference_key_next_check_update_time = 0x7f100080;
			preference_key_skip_check_update_version_code = 0x7f100081;
			preference_name = 0x7f100082;
		}
	}
}
