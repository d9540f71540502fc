package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.internal.progress.ProgressMonitor;
import com.xj.anylogic.engine.internal.progress.ProgressTask;
import com.xj.anylogic.engine.internal.support.EngineSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Exports the results of the experiment to a CSV file: one row per result field of the
 * experiment class, the field name followed by its value, or by all elements of an array or a
 * collection.
 * {@link PresentationImportTask} reads such a file back.
 */
final class PresentationExportTask extends ProgressTask<Boolean> {
    
    private final Presentation presentation;
    
    private final File file;
    
    PresentationExportTask(Presentation presentation, File file) {
        this.presentation = presentation;
        this.file = file;
    }
    
    @Override
    public final Boolean run(ProgressMonitor progress) throws Throwable {
        Experiment<?> experiment = presentation.getExperiment();
        Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        try {
            synchronized (experiment.getMutexRead_xjal()) {
                writeCsv(experiment, out);
            }
        } finally {
            out.close();
        }
        return true;
    }
    
    /**
     * Writes one CSV row per result field: numbers, booleans, characters, strings and enums,
     * one-dimensional arrays of them, and collections. Other fields are left out.
     */
    static void writeCsv(Experiment<?> experiment, Writer out) throws IOException, IllegalAccessException {
        for (Field f : resultFields(experiment)) {
            Object value = f.get(experiment);
            StringBuilder row = new StringBuilder(quote(f.getName()));
            if (value != null && value.getClass().isArray()) {
                for (int i = 0, n = Array.getLength(value); i < n; i++) {
                    row.append(',').append(quote(String.valueOf(Array.get(value, i))));
                }
            } else if (value instanceof Collection) {
                for (Object element : ((Collection<?>)value).toArray()) {
                    row.append(',').append(quote(String.valueOf(element)));
                }
            } else {
                row.append(',').append(quote(String.valueOf(value)));
            }
            out.write(row.append("\r\n").toString());
        }
    }
    
    /**
     * Returns the instance fields of the experiment's own class that hold results, made
     * accessible: values and arrays of values that can be set, and collections (filled in place).
     */
    static List<Field> resultFields(Experiment<?> experiment) {
        List<Field> fields = new ArrayList<Field>();
        for (Field f : EngineSupport.getModelClass(experiment).getDeclaredFields()) {
            int mod = f.getModifiers();
            Class<?> type = f.getType().isArray() ? f.getType().getComponentType() : f.getType();
            boolean collection = Collection.class.isAssignableFrom(f.getType());
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                    || !(collection || isValueType(type) && !Modifier.isFinal(mod))) {
                continue;
            }
            f.setAccessible(true);
            fields.add(f);
        }
        return fields;
    }
    
    private static boolean isValueType(Class<?> type) {
        return type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class
                || type == Character.class || type == String.class || type.isEnum();
    }
    
    /** Quotes a CSV cell that holds a comma, a quote or a line break. */
    private static String quote(String s) {
        if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0) {
            return s;
        }
        return '"' + s.replace("\"", "\"\"") + '"';
    }
}
