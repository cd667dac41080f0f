/*
 * Copies the jar named by the first argument into the second, entry by entry, rewriting each class
 * file on the way and copying every other entry byte for byte. Each class is read with ASM and
 * sent through a remapper into a fresh writer. For the registrar companion class, a further
 * visitor replaces the body of `reportRemovedError` with a bare return.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Build step (pom.xml): makes the published kotlin-android-extensions compiler plugin, which is
 * built against the shaded compiler, run in kotlin-maven-plugin's unshaded one, so that the
 * sources importing kotlinx.android.synthetic compile. It relocates the plugin's
 * org/jetbrains/kotlin/com/intellij references to com/intellij and empties the check that makes
 * the plugin refuse to run since Kotlin 1.8.
 * Usage: java -cp asm.jar:asm-commons.jar PatchAndroidExtensions.java <in.jar> <out.jar>
 */
public class PatchAndroidExtensions {
    private static final String SHADED = "org/jetbrains/kotlin/com/intellij/";

    public static void main(String[] args) throws Exception {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // Only names that start with the full prefix change, so
                // `org/jetbrains/kotlin/com/intellij/psi/PsiElement` becomes
                // `com/intellij/psi/PsiElement`, while other `org/jetbrains/kotlin` names stay as
                // they are.
                return name.startsWith(SHADED) ? name.substring("org/jetbrains/kotlin/".length()) : name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // `ZipInputStream` signals end of stream at the current entry's boundary, so this
                // reads just one entry.
                byte[] data = in.readAllBytes();
                if (entry.getName().endsWith(".class")) {
                    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
                    ClassVisitor visitor = new ClassRemapper(writer, remapper);
                    if (entry.getName().endsWith("AndroidComponentRegistrar$Companion.class")) {
                        visitor = emptyRemovedCheck(visitor);
                    }
                    // Flags 0 keep the original stack map frames, which the remapper rewrites. The
                    // replaced body needs none.
                    new ClassReader(data).accept(visitor, 0);
                    data = writer.toByteArray();
                }
                // Only the name carries over; size and CRC are recomputed by the output stream.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
    }

    private static ClassVisitor emptyRemovedCheck(ClassVisitor next) {
        return new ClassVisitor(Opcodes.ASM9, next) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                             String[] exceptions) {
                MethodVisitor method = super.visitMethod(access, name, descriptor, signature, exceptions);
                if (!name.equals("reportRemovedError")) {
                    return method;
                }
                // Returning null below makes the reader skip the original instructions. A plain
                // RETURN fits only a void method.
                method.visitCode();
                method.visitInsn(Opcodes.RETURN);
                // `COMPUTE_MAXS` makes the writer ignore these values and compute its own.
                method.visitMaxs(0, 4);
                method.visitEnd();
                return null;
            }
        };
    }
}
