// Stand-in for FancyModLoader (not served): what the loader found in a mod file's classes: the annotations on them.
package net.neoforged.neoforgespi.language;

import org.objectweb.asm.Type;

import java.util.LinkedHashSet;
import java.util.Set;

public class ModFileScanData {
    private final Set<AnnotationData> annotations = new LinkedHashSet<>();

    public Set<AnnotationData> getAnnotations() { return annotations; }

    /** An annotation of that type on the class. */
    public record AnnotationData(Type annotationType, Type clazz) { }
}
