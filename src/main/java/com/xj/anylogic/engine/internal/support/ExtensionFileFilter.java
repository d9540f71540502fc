/*
 * Swing file-chooser filter that matches files by a case-insensitive extension from a
 * comma-separated list, builds the description shown for it, and can append the single extension
 * to a chosen file.
 */
package com.xj.anylogic.engine.internal.support;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

@SuppressWarnings("javadoc")
public final class ExtensionFileFilter extends FileFilter {
	
	// == Fields == //
	
	private final Set<String> extensions;
	private final String description;
	
	// == Construction == //

	public ExtensionFileFilter(String descriptionPrefix, String extensions) {
		// split never returns an empty array, so the list in brackets is always added. Prefix
		// Images with " PNG , jpg" gives "Images (*.png, *.jpg)", and an empty list gives the
		// single entry "" and "(*.)".
		String[] split = extensions.trim().split("\\s*\\,\\s*");
		this.extensions = new HashSet<String>(split.length);
		StringBuilder description = new StringBuilder(descriptionPrefix);
		if(split.length > 0) {
			description.append(" (");
			for(int i=0; i<split.length; ++i) {
				String ext = split[i].toLowerCase(Locale.ENGLISH);
				this.extensions.add(ext);
				description.append("*.").append(ext);
				if(i+1 < split.length)
					description.append(", ");
			}
			description.append(')');
		}
		this.description = description.toString();
	}
	
	// == FileFilter == //
	
	@Override
	public final boolean accept(File file) {
		if(file.isDirectory())
			return true;
		String name = file.getName();
		// Only the text after the last dot counts, so a.tar.gz matches gz; a name with no dot
		// matches only when the list had an empty entry.
		int index = name.lastIndexOf('.');
		if(index >= 0)
			return this.extensions.contains(name.substring(index + 1).toLowerCase(Locale.ENGLISH));
		else
			return this.extensions.contains("");
	}
	
	@Override
	public final String getDescription() {
		return this.description;
	}

	public final File withExtension(File file) {
		String ext;
		// Appends only when exactly one non-empty extension is known and the file does not exist
		// yet: with csv, report becomes report.csv, while REPORT.CSV is kept.
		if(this.extensions.size() != 1 || file.exists() || (ext = this.extensions.iterator().next()).length() == 0)
			return file;
		String name = file.getName();
		int index = name.length() - (ext.length() + 1);
		if(index >= 0 && name.substring(index).equalsIgnoreCase('.' + ext))
			return file;
		return new File(file.getPath() + '.' + ext);
	}
	
}
