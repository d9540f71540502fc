/*
 * Reads a CSV file in UTF-8 and writes its rows back into the fields of the presentation's current
 * experiment while holding the experiment's write and read mutexes. Rows are matched by their
 * first cell against the same result field list the export uses, so only fields the export would
 * write can be set. Each value is converted from text to the field's declared type, or to a
 * collection's element type; a failing row stops the import, and rows applied before it stay set.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.internal.progress.ProgressMonitor;
import com.xj.anylogic.engine.internal.progress.ProgressTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Imports results written by {@link PresentationExportTask} into the (stopped) experiment: each
 * row sets the result field it names. Rows naming no result field are skipped.
 */
final class PresentationImportTask extends ProgressTask<Boolean> {
    
    private final Presentation presentation;
    
    private final File file;
    
    PresentationImportTask(Presentation presentation, File file) {
        this.presentation = presentation;
        this.file = file;
    }
    
    @Override
    public final Boolean run(ProgressMonitor progress) throws Throwable {
        // Taken when the task runs, so the rows go into whichever experiment the presentation
        // holds at that moment.
        Experiment<?> experiment = presentation.getExperiment();
        Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
        try {
            // The write mutex is taken before the read mutex; the export takes only the read
            // mutex.
            synchronized (experiment.getMutexWrite_xjal()) {
                synchronized (experiment.getMutexRead_xjal()) {
                    readCsv(experiment, in);
                }
            }
        } finally {
            in.close();
        }
        return true;
    }
    
    /**
     * Reads the rows and sets the fields; an array field gets a new array of the row's length, a
     * collection is emptied and filled with the row's elements.
     * 
     * @throws NumberFormatException if a value does not fit its field
     */
    static void readCsv(Experiment<?> experiment, Reader reader) throws IOException, IllegalAccessException {
        // A field name occurs once per class, and a later row naming the same field overwrites
        // what an earlier row set.
        Map<String, Field> fields = new HashMap<String, Field>();
        for (Field f : PresentationExportTask.resultFields(experiment)) {
            fields.put(f.getName(), f);
        }
        BufferedReader in = new BufferedReader(reader);
        List<String> row;
        while ((row = readRow(in)) != null) {
            // An empty line yields one empty cell, which names no field and is skipped.
            Field f = row.isEmpty() ? null : fields.get(row.get(0));
            if (f == null) {
                continue;
            }
            Class<?> type = f.getType();
            if (Collection.class.isAssignableFrom(type)) {
                @SuppressWarnings("unchecked")
                Collection<Object> collection = (Collection<Object>)f.get(experiment);
                // Collections are filled in place, so a null collection field has nothing to fill
                // and its row is dropped.
                if (collection == null) {
                    continue;
                }
                // The element type is taken from the declaration, for example Double for
                // List<Double>; without one the elements are read as strings.
                Type declared = f.getGenericType();
                Type element = declared instanceof ParameterizedType
                        ? ((ParameterizedType)declared).getActualTypeArguments()[0] : String.class;
                // Cleared first, so the row replaces the contents rather than adding to them.
                collection.clear();
                for (int i = 1; i < row.size(); i++) {
                    collection.add(parse(element instanceof Class ? (Class<?>)element : String.class, row.get(i)));
                }
            } else if (type.isArray()) {
                // The export writes a null array as the single cell "null".
                if (row.size() == 2 && "null".equals(row.get(1))) {
                    f.set(experiment, null);
                    continue;
                }
                // The row "v,1,2,3" for an int[] field gives an array of length 3; a row holding
                // only the name gives a zero-length array.
                Object array = Array.newInstance(type.getComponentType(), row.size() - 1);
                for (int i = 1; i < row.size(); i++) {
                    Array.set(array, i - 1, parse(type.getComponentType(), row.get(i)));
                }
                f.set(experiment, array);
            } else if (row.size() > 1) {
                // A plain value needs a second cell; a row with only the name leaves the field
                // unchanged, and cells after the second are ignored.
                f.set(experiment, parse(type, row.get(1)));
            }
        }
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object parse(Class<?> type, String s) {
        // "null" becomes null only for object types; for a primitive it reaches the conversion
        // below, where Integer.valueOf("null") throws NumberFormatException.
        if (!type.isPrimitive() && "null".equals(s)) {
            return null;
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(s);
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(s);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(s);
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(s);
        } else if (type == short.class || type == Short.class) {
            return Short.valueOf(s);
        } else if (type == byte.class || type == Byte.class) {
            return Byte.valueOf(s);
        } else if (type == boolean.class || type == Boolean.class) {
            // Boolean.valueOf gives true only for "true" in any letter case and false for any
            // other text, so this branch never throws.
            return Boolean.valueOf(s);
        } else if (type == char.class || type == Character.class) {
            if (s.length() != 1) {
                throw new NumberFormatException(s);
            }
            return s.charAt(0);
        } else if (type.isEnum()) {
            // The text must equal a constant's name exactly, otherwise Enum.valueOf throws
            // IllegalArgumentException.
            return Enum.valueOf((Class<Enum>)type, s);
        }
        // Strings, and any type not matched above, get the cell text unchanged.
        return s;
    }
    
    /**
     * Reads one CSV row, with quoted cells that may hold commas, quotes and line breaks; null at
     * the end of the input.
     */
    private static List<String> readRow(BufferedReader in) throws IOException {
        String line = in.readLine();
        if (line == null) {
            return null;
        }
        List<String> cells = new ArrayList<String>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        // Walks the characters one by one, switching between quoted and plain mode; "x,\"a,b\",c"
        // yields the cells x, a,b and c.
        for (int i = 0;; i++) {
            if (i == line.length()) {
                if (!quoted) {
                    break;
                }
                // A quoted cell goes on in the next line.
                String next = in.readLine();
                if (next == null) {
                    // Input that ends inside a quoted cell keeps what was read so far as that
                    // cell.
                    break;
                }
                // readLine drops the line terminator, so a line break inside a quoted cell comes
                // back as a single '\n' even if the file held "\r\n".
                cell.append('\n');
                line = next;
                // Set to -1 because the loop's increment brings it to 0, the first character of
                // the new line.
                i = -1;
                continue;
            }
            char c = line.charAt(i);
            if (quoted) {
                // A doubled quote inside a quoted cell stands for one quote character; the index
                // skips its second half.
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    cell.append(c);
                }
            } else if (c == '"') {
                // A quote in plain mode opens quoting even in the middle of a cell, and the quote
                // itself is not kept.
                quoted = true;
            } else if (c == ',') {
                cells.add(cell.toString());
                cell.setLength(0);
            } else {
                cell.append(c);
            }
        }
        // The last cell is added even when empty, so "a," gives two cells, "a" and "", and every
        // row has at least one cell.
        cells.add(cell.toString());
        return cells;
    }
}
