// Run by gmavenplus-plugin in the app module, phase generate-sources: compiles the app's sources
// less the files named in build-exclude.txt (one path a line, relative to src/main/java; # starts a
// comment). The files that do not compile yet stay on that list until the issue that joins them.
File src = new File(srcDir as String)
File out = new File(outDir as String)
Set<String> excluded = new File(excludeFile as String).readLines()*.trim().findAll { it && !it.startsWith('#') } as Set
out.deleteDir()
src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    String rel = src.toPath().relativize(f.toPath()).toString().replace('\\', '/')
    if (!excluded.contains(rel)) {
        File dest = new File(out, rel)
        dest.parentFile.mkdirs()
        dest.bytes = f.bytes
    }
}
project.compileSourceRoots.remove(src.path)
project.compileSourceRoots.remove(src.canonicalPath)
project.addCompileSourceRoot(out.path)
// stubs/: the stand-ins (local server, devices) that tests and the start command run against
if (stubsDir) project.addTestCompileSourceRoot(new File(stubsDir as String).path)
