/*
 * Builds content URIs for the TVG provider's tables from the provider's authority, and turns lists
 * of ids into a single string joined with "_,_" and back. The base URI is cached once the
 * authority is known.
 */
package ru.bellevio.android.tvg.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import app.util.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TvgContract {	

	/**
	 * Built once the provider has attached and its authority is known.
	 */
	private static Uri baseUri;
	
	static Uri getBaseUri() {

		if (baseUri == null && TvgProvider.getAuthority() != null)
			baseUri = Uri.parse("content://" + TvgProvider.getAuthority());
		
		return baseUri != null ? baseUri : Uri.parse("content://null");
	}
	

	public static class Uris implements BaseColumns	{
		public static Uri getProgramsGroupUri() {
			return getBaseUri().buildUpon().appendPath("programs_group").build();
		}

		public static Uri getActualSourcesUri() {
			return getBaseUri().buildUpon().appendPath("actual_sources").build();
		}

		public static Uri getChannelIdentifiersUri() {
			return getBaseUri().buildUpon().appendPath("channel_identifiers").build();
		}

		public static Uri getChannelNamesUri() {
			return getBaseUri().buildUpon().appendPath("channel_names").build();
		}

		public static Uri getProgramsUri() {
			return getBaseUri().buildUpon().appendPath("programs").build();
		}

		public static Uri getSourcesUri() {
			return getBaseUri().buildUpon().appendPath("sources").build();
		}

		/**
		 * A null or empty string yields an empty list. Arrays.asList returns a fixed-size list, so
		 * callers cannot add to or remove from the result.
		 */
		public static List<String> splitIds(String ids) {
			return StringUtils.isEmpty(ids)
					? Collections.emptyList()
					: Arrays.asList(ids.split("_,_"));
		}

		/**
		 * Inverse of splitIds: ["a", "b"] becomes "a_,_b", and a null or empty list gives null.
		 */
		public static String joinIds(List<String> ids) {
			if (ids == null || ids.isEmpty())
				return null;
			
			int count = ids.size();
			StringBuilder builder = new StringBuilder();
			builder.append(ids.get(0));
			for (int i = 1; i < count; i++) {
				builder.append("_,_").append(ids.get(i));
			}
			
			return builder.toString();
		}
	}
}
