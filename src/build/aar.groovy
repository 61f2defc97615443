// Puts the AARs' classes on Maven's class paths and compiles the resources with Debian's aapt into the
// resource APK and R classes that Robolectric and the libraries read at run time.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.jar.JarOutputStream
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.language = 'java'
def resDirs = []
def packages = []
def extra = []

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}_${a.artifactId}")
    if (!dir.exists()) new ZipFile(a.file).withCloseable { zip ->
        zip.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.bytes = zip.getInputStream(e).bytes
        }
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) new JarOutputStream(new FileOutputStream(classes)).close()
    a.file = classes
    a.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { lib ->
        def x = new DefaultArtifact(a.groupId, "${a.artifactId}-${lib.name - '.jar'}", a.version, a.scope, 'jar', null, jarHandler)
        x.file = lib
        extra << x
    }
    def res = new File(dir, 'res')
    if (res.list()) {
        resDirs << res
        // aapt v1 reads neither <id name=…/> nor android:lStar.
        res.eachFileRecurse { f ->
            if (!f.name.endsWith('.xml')) return
            def t = f.text
            def u = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                .replaceAll(/\s+android:lStar="[^"]*"/, '')
                .replaceAll(/<item name="android:lStar">[^<]*<\/item>/, '')
                .replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            if (u != t) f.text = u
        }
    }
    def rtxt = new File(dir, 'R.txt')
    if (rtxt.exists() && rtxt.length() > 0) {
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}
project.resolvedArtifacts = new LinkedHashSet(project.artifacts + extra)

def base = project.basedir
def gen = new File(target, 'generated-sources/aapt')
gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', "$base/src/main/AndroidManifest.xml", '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-F', "$target/resources.ap_", '-J', gen.path, '-S', "$base/src/main/res"]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['--extra-packages', packages.unique().join(':')]
def p = cmd.execute()
p.consumeProcessOutput(System.out, System.err)
if (p.waitFor() != 0) throw new IllegalStateException('aapt failed')
// The app's R is the hand-written com.obvilix.remote.R.
new File(gen, 'com/xeros/remote/R.java').delete()
project.addCompileSourceRoot(gen.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.obvilix.remote
"""
