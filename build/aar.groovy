// Run by gmavenplus in generate-sources (see pom.xml). Maven puts no AAR on a class path and there
// is no Android SDK, so this script:
// 1. unpacks each resolved AAR under target/aar/<group>.<artifact>/ (jetifying first the ones
//    outside androidx.* and com.google.android.*, which still use android.support) and points the
//    artifact at its classes.jar, so kotlinc, javac and surefire put it on their class paths
//    (test-scope AARs on the test class path only);
// 2. runs Debian's aapt: R classes for the app, com.evnovio.kutil, app.Smartblind and each AAR's
//    package into target/generated-sources/r, and target/resources.ap_ (resources and assets)
//    for Robolectric; the build fails if aapt fails;
// 3. adds stubs/ and target/generated-sources/r as source roots;
// 4. writes the synthetics compiler plugin (kotlin-android-extensions) to target/, fixed with ASM
//    for kotlin-maven-plugin's compiler: org.jetbrains.kotlin.com.intellij.* mapped back to
//    com.intellij.*, and AndroidComponentRegistrar$Companion.reportRemovedError emptied.

import com.android.tools.build.jetifier.core.config.ConfigParser
import com.android.tools.build.jetifier.processor.FileMapping
import com.android.tools.build.jetifier.processor.Processor
import groovy.xml.XmlSlurper
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.Remapper

File base = project.basedir
File target = new File(project.build.directory)
File aarRoot = new File(target, 'aar')

void unzip(File zip, File dir) {
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory }.each { e ->
            File f = new File(dir, e.name)
            f.parentFile.mkdirs()
            f.withOutputStream { it << z.getInputStream(e) }
        }
    }
}

// 1. AARs
def classpathAar = new DefaultArtifactHandler('aar')
classpathAar.addedToClasspath = true
Processor jetifier = null
List<File> resDirs = []
List<String> packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    String name = "${a.groupId}.${a.artifactId}"
    File dir = new File(aarRoot, name)
    File aar = a.file
    if (!a.groupId.startsWith('androidx.') && !a.groupId.startsWith('com.google.android.')) {
        File jetified = new File(aarRoot, "${name}-${a.version}.aar")
        if (!jetified.exists()) {
            jetifier = jetifier ?: Processor.@Companion.createProcessor3(
                    ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null)
            jetifier.transform2([new FileMapping(aar, jetified)] as Set, true, false)
        }
        aar = jetified
    }
    File from = new File(dir, 'unpacked-from.txt')  // unpack again when the version changes
    if (!from.exists() || from.text != aar.path) {
        dir.deleteDir()
        unzip(aar, dir)
        from.text = aar.path
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = classpathAar
    if (a.scope != 'test') {
        File res = new File(dir, 'res')
        if (res.list()) resDirs << res
        packages << new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
    }
}

// 2. aapt
File rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
List<String> cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch',
        '-M', "$base/src/main/AndroidManifest.xml",
        '-I', '/usr/share/android-framework-res/framework-res.apk',
        '-J', rDir.path, '-F', "$target/resources.ap_"]
([new File(base, 'src/main/res')] + resDirs).findAll { it.directory }.each { cmd += ['-S', it.path] }
File assets = new File(base, 'src/main/assets')
if (assets.directory) cmd += ['-A', assets.path]
String extra = (['com.evnovio.kutil', 'app.Smartblind'] + packages).unique().join(':')
cmd += ['--extra-packages', extra]
log.info("aapt: ${resDirs.size()} AAR res folders; R for $extra")
int rc = new ProcessBuilder(cmd*.toString()).inheritIO().start().waitFor()
if (rc != 0) throw new IllegalStateException("aapt failed (exit $rc): ${cmd.join(' ')}")

// 3. source roots
project.addCompileSourceRoot(rDir.path)
File stubs = new File(base, 'stubs')
if (stubs.directory) project.addCompileSourceRoot(stubs.path)

// 4. the synthetics compiler plugin, fixed
File kaeIn = pluginArtifacts.find { it.artifactId == 'kotlin-android-extensions' }.file
File kaeOut = new File(target, 'kotlin-android-extensions.jar')
def unshade = new Remapper() {
    String map(String n) { n.startsWith('org/jetbrains/kotlin/com/intellij/') ? n.substring(21) : n }
}
new ZipFile(kaeIn).withCloseable { z ->
    new ZipOutputStream(kaeOut.newOutputStream()).withCloseable { out ->
        z.entries().findAll { !it.directory }.each { e ->
            byte[] bytes = z.getInputStream(e).bytes
            if (e.name.endsWith('.class')) {
                def writer = new ClassWriter(0)
                ClassVisitor cv = new ClassRemapper(writer, unshade)
                if (e.name.endsWith('AndroidComponentRegistrar$Companion.class')) {
                    cv = new ClassVisitor(Opcodes.ASM8, cv) {
                        MethodVisitor visitMethod(int acc, String n, String d, String s, String[] ex) {
                            MethodVisitor mv = super.visitMethod(acc, n, d, s, ex)
                            if (n != 'reportRemovedError') return mv
                            mv.visitCode(); mv.visitInsn(Opcodes.RETURN); mv.visitMaxs(0, 2); mv.visitEnd()
                            return null
                        }
                    }
                }
                new ClassReader(bytes).accept(cv, 0)
                bytes = writer.toByteArray()
            }
            out.putNextEntry(new ZipEntry(e.name))
            out.write(bytes)
            out.closeEntry()
        }
    }
}
