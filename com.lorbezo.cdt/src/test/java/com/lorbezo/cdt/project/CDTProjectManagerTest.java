/*
 * Checks CDTProjectManager against real CDT managed-build projects that ManagedProjects makes in
 * the shared workspace, each test under its own project name. Results are read back through CDT's
 * own API: tool options found by superclass id, language settings by content type, the current
 * builder and the build environment. Changes made to an ICProjectDescription are checked after
 * saveProjectDescription and a fresh getProjectDescription, while changes made on an
 * IConfiguration are read at once. The last test reaches the manager's prjToOptMap and
 * oldCProjDesc fields to see that a deleted project is forgotten.
 */
package com.lorbezo.cdt.project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorbezo.cdt.ManagedProjects;
import com.lorbezo.cdt.project.CDTProjectManager.ToolChainId;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.envvar.IContributedEnvironment;
import org.eclipse.cdt.core.settings.model.CIncludePathEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.junit.Test;

public class CDTProjectManagerTest {

    /**
     * This is the one shared instance, so state it keeps, such as prjToOptMap, carries over from
     * test to test.
     */
    final CDTProjectManager manager = CDTProjectManager.eINSTANCE;

    /**
     * Scans the tools in order and returns the value of the first option derived from optionId, or
     * null when no tool has one.
     */
    static Object value(IConfiguration config, String optionId) {
        for (ITool tool : config.getTools()) {
            IOption option = tool.getOptionBySuperClassId(optionId);
            if (option != null) return option.getValue();
        }
        return null;
    }

    /**
     * Picks the root folder's language setting whose first source content type is contentType, or
     * null when none matches.
     */
    static ICLanguageSetting language(ICConfigurationDescription des, String contentType) {
        for (ICLanguageSetting setting : des.getRootFolderDescription().getLanguageSettings()) {
            if (setting.getSourceContentTypeIds()[0].equals(contentType)) return setting;
        }
        return null;
    }

    @Test
    public void setsUpAProject() throws Exception {
        IProject project = ManagedProjects.create("setup", "cygwin");
        ICProjectDescription des = manager.getProjectDescription(project);
        assertNotNull(des.getConfigurationByName("MyDebug"));
        assertNotNull(des.getConfigurationByName("MyRelease"));
        // getCProject gives an existing C project because ManagedProjects added the C nature.
        assertTrue(manager.getCProject(project).exists());

        IConfiguration active = manager.getActiveConfiguration(project);
        assertEquals("MyDebug", active.getName());
        // MyDebug derives from the project type's Debug configuration, and the artifact name
        // defaults to the project name.
        assertEquals("Debug", active.getParent().getName());
        assertEquals("setup", active.getArtifactName());
        // MyRelease is not active, so its IConfiguration is reached through its description.
        assertEquals("Release", ManagedBuildManager.getConfigurationForDescription(des.getConfigurationByName("MyRelease")).getParent().getName());
        assertTrue(manager.getCurrentBuilder(project).isManagedBuildOn());
        // Only the prefix of the builder id is fixed, which is why startsWith is used.
        assertTrue(manager.getCurrentBuilder(project).getId().startsWith("gnu.builder.make."));

        // a tool-chain that the project type has no configuration for gives none
        assertNull(manager.createConfigurationFromDebug(project, des, "gnu.cygwin.exe", "gnu.mingw.toolchain", "Other"));
    }

    @Test
    public void setsTheToolChain() throws Exception {
        IProject project = ManagedProjects.create("toolchain", "cygwin");
        // Only the active configuration is checked: each of its tools must now derive from a mingw
        // tool, and the configuration keeps its name.
        manager.setToolChain(project, "gnu.mingw.toolchain");
        IConfiguration config = manager.getActiveConfiguration(project);
        for (ITool tool : config.getTools()) {
            assertTrue(tool.getSuperClass().getId(), tool.getSuperClass().getId().startsWith("gnu.mingw."));
        }
        assertNotNull(manager.getProjectDescription(project).getConfigurationByName("MyDebug"));
    }

    @Test
    public void setsTheBuilder() throws Exception {
        IProject project = ManagedProjects.create("builder", "cygwin");
        IConfiguration config = manager.getActiveConfiguration(project);
        manager.setBuilder("gnu.builder.internal", config);
        assertTrue(manager.getCurrentBuilder(project).getId().startsWith("gnu.builder.internal."));

        // The project forms and the configuration forms of these setters all act on the builder
        // that getCurrentBuilder returns.
        manager.setManagedBuildOn(project, false);
        manager.setIncrementalBuildEnable(config, false);
        manager.setCleanBuildEnable(project, null, false);
        manager.setAutoBuildEnable(project, null, true);
        // The builder is fetched once, and the parallel-build checks below read this same object,
        // so they expect setParallelBuild to change it in place.
        IBuilder builder = manager.getCurrentBuilder(project);
        assertFalse(builder.isManagedBuildOn());
        assertFalse(builder.isIncrementalBuildEnabled());
        assertFalse(builder.isCleanBuildEnabled());
        assertTrue(builder.isAutoBuildEnable());

        manager.setParallelBuild(project, config, 4);
        assertTrue(builder.isParallelBuildOn());
        assertEquals(4, builder.getParallelizationNum());
        // Zero leaves parallel build on and keeps the earlier number 4, while 1 turns it off with
        // a number of 1.
        manager.setParallelBuild(project, config, 0);
        assertTrue(builder.isParallelBuildOn());
        assertEquals(4, builder.getParallelizationNum());
        manager.setParallelBuild(project, config, 1);
        assertFalse(builder.isParallelBuildOn());
        assertEquals(1, builder.getParallelizationNum());

        // By default the build location is the project folder plus the configuration name; an
        // absolute build path is then returned as given.
        assertEquals(project.getLocation().append("MyDebug"), manager.getActiveBuildLocation(project));
        manager.setBuildPath("/tmp/out", config);
        assertEquals(new Path("/tmp/out"), manager.getActiveBuildLocation(project));
    }

    @Test
    public void findsAndDeletesTheTarget() throws Exception {
        IProject project = ManagedProjects.create("target", "cygwin");
        IConfiguration config = manager.getActiveConfiguration(project);
        // The name ./app with the extension bin gives the target MyDebug/app.bin, without the
        // leading ./.
        manager.setArtifcatName("./app", config);
        manager.setArtifcatExtension("bin", config);
        // Both overloads set the build artefact type of the active configuration, and the later
        // call wins.
        manager.setArtifcatId(project, "lib");
        assertEquals("lib", config.getBuildArtefactType());
        manager.setArtifcatId("exe", config);
        assertEquals("exe", config.getBuildArtefactType());
        manager.setOutputPrefix(project, "pre", null);
        assertEquals("pre", config.getTargetTool().getOutputPrefix());

        // The output prefix pre does not appear in the reported target file.
        assertEquals(project.getFile("MyDebug/app.bin"), manager.getTargetFile(project));
        // Nothing has been built yet, so neither check finds the target.
        assertFalse(manager.isTargetGenerated(project));
        assertFalse(manager.isBuildSuccess(project, "MyDebug"));
        // written outside the workspace, as a build would
        File target = project.getLocation().append("MyDebug/app.bin").toFile();
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), new byte[] { 1 });
        // The workspace was not told of the file, yet isBuildSuccess sees it; MyRelease has its
        // own build folder, which stays empty.
        assertTrue(manager.isBuildSuccess(project));
        assertTrue(manager.isBuildSuccess(project, "MyDebug"));
        assertFalse(manager.isBuildSuccess(project, "MyRelease"));
        // Returns true when a target was deleted; the second call finds none and returns false.
        assertTrue(manager.deleteTarget(project, null));
        assertFalse(target.exists());
        assertFalse(manager.deleteTarget(project, null));
    }

    @Test
    public void setsBuildSteps() throws Exception {
        IProject project = ManagedProjects.create("steps", "cygwin");
        IConfiguration config = manager.getActiveConfiguration(project);
        manager.setPreBuildCommand(project, "make gen");
        assertEquals("make gen", config.getPrebuildStep());
        // The project form and the configuration form both write the prebuild step of the active
        // configuration, and the last call wins.
        manager.setPreBuildCommand("make all-gen", config);
        manager.setPostBuildCommand("strip app", config);
        assertEquals("make all-gen", config.getPrebuildStep());
        assertEquals("strip app", config.getPostbuildStep());
    }

    @Test
    public void keepsEnvironmentVariables() throws Exception {
        IProject project = ManagedProjects.create("environment", "cygwin");
        ICProjectDescription des = manager.getProjectDescription(project);
        IContributedEnvironment env = CCorePlugin.getDefault().getBuildEnvironmentManager().getContributedEnvironment();
        ICConfigurationDescription debug = des.getConfigurationByName("MyDebug");
        // PATHS is made through CDT before the manager touches it, with ':' as its delimiter.
        env.addVariable("PATHS", "/a", 4, ":", debug);
        manager.addEnvVariable(project, "PATHS", "/b", des, "MyDebug");
        manager.addEnvVariable(project, "MODE", "fast", des, "MyDebug");
        // Adding to an existing variable keeps its delimiter, while the new MODE gets ';'.
        assertEquals(":", env.getVariable("PATHS", debug).getDelimiter());
        assertEquals(";", env.getVariable("MODE", debug).getDelimiter());
        manager.saveProjectDescription(project, des, null);

        List<String> vars = Arrays.asList(manager.getEnvVariable(project));
        assertEquals(2, vars.size());
        // The test expects PATHS=/b, not /a joined with /b, so the added value replaces the old
        // one.
        assertTrue(vars.containsAll(Arrays.asList("PATHS=/b", "MODE=fast")));
    }

    @Test
    public void keepsIncludeAndLibraryPaths() throws Exception {
        IProject project = ManagedProjects.create("paths", "cygwin");
        ICProjectDescription des = manager.getProjectDescription(project);
        // The boolean marks entries as workspace paths: the C++ entries, set with true, carry
        // VALUE_WORKSPACE_PATH, as checked below.
        manager.setCCompilerIncludePaths(Arrays.asList("/c1", "/c2"), des, false, "MyDebug");
        manager.addCCompilerIncludePath("/c3", des, "MyDebug");
        manager.setCppCompilerIncludePaths(Arrays.asList("/inc"), des, true, "MyDebug");
        manager.addCppCompilerIncludePath("/cpp2", des, "MyDebug");
        manager.addAssemblerIncludePath("/asm", des, "MyDebug");
        manager.addLibraryPath("/lib", des, "MyDebug");
        manager.saveProjectDescription(project, des, null);

        // The description is read again after saving, so the checks see what was stored rather
        // than the edited copy.
        des = manager.getProjectDescription(project);
        assertEquals(Arrays.asList("/c1", "/c2", "/c3"), manager.getCCompilerIncludePaths(des, "MyDebug"));
        assertEquals(Arrays.asList("/inc", "/cpp2"), manager.getCppCompilerIncludePaths(des, "MyDebug"));
        assertEquals(ICSettingEntry.VALUE_WORKSPACE_PATH, manager.getCppCompilerIncludePathEntries(des, "MyDebug").get(0).getFlags() & ICSettingEntry.VALUE_WORKSPACE_PATH);
        // Only MyDebug was changed, so MyRelease gives an empty list, not null.
        assertEquals(Collections.emptyList(), manager.getCCompilerIncludePaths(des, "MyRelease"));
        ICConfigurationDescription debug = des.getConfigurationByName("MyDebug");
        // Assembler include paths go to the asmSource language setting, and library paths go to
        // the compiledObjectFile one.
        assertEquals("/asm", language(debug, "org.eclipse.cdt.core.asmSource").getSettingEntries(ICSettingEntry.INCLUDE_PATH)[0].getValue());
        assertEquals("/lib", language(debug, "org.eclipse.cdt.managedbuilder.core.compiledObjectFile")
                .getSettingEntries(ICSettingEntry.LIBRARY_PATH)[0].getValue());

        List<ICLanguageSettingEntry> entries = Arrays.asList(new CIncludePathEntry("/e", 0));
        // Entry lists replace what is already there and read back equal.
        manager.setCCompilerIncludePathEntries(entries, des, "MyDebug");
        manager.setCppCompilerIncludePathEntries(entries, des, "MyDebug");
        assertEquals(entries, manager.getCCompilerIncludePathEntries(des, "MyDebug"));
        assertEquals(entries, manager.getCppCompilerIncludePathEntries(des, "MyDebug"));
    }

    @Test
    public void editsSourceEntries() throws Exception {
        IProject project = ManagedProjects.create("sources", "cygwin");
        project.getFolder("src").create(true, true, null);
        // The folder lies outside the workspace, so adding it with linked set to true creates a
        // linked folder named after its last segment.
        IPath external = new Path(Files.createTempDirectory("ext").toString());
        ICConfigurationDescription debug = manager.getProjectDescription(project).getActiveConfiguration();
        List<ICSourceEntry> entries = manager.getSourceEntries(debug);
        // The entries list is changed only in memory; nothing is stored until saveSourceEntries
        // and saveProjectDescription below.
        assertTrue(manager.addSourceEntry(project, entries, new Path("src"), null, false, null));
        assertTrue(manager.addSourceEntry(project, entries, external, Arrays.asList((IPath) new Path("gen")), true, null));
        // The same external path given a second time is refused.
        assertFalse(manager.addSourceEntry(project, entries, external, null, true, null));
        assertTrue(project.getFolder(external.lastSegment()).isLinked());
        manager.saveSourceEntries(debug, entries);
        manager.saveProjectDescription(project, debug.getProjectDescription(), null);

        debug = manager.getProjectDescription(project).getActiveConfiguration();
        entries = manager.getSourceEntries(debug);
        // neither is added twice
        assertFalse(manager.addSourceEntry(project, entries, new Path("src"), null, false, null));
        assertFalse(manager.addSourceEntry(project, entries, external, null, true, null));
        // Three entries: the one the project had from the start, plus src and the linked folder.
        assertEquals(3, entries.size());
        ICSourceEntry linked = entries.stream().filter(e -> e.getFullPath().lastSegment().equals(external.lastSegment())).findFirst().get();
        assertArrayEquals(new IPath[] { new Path("gen") }, linked.getExclusionPatterns());

        // Removal matches the full workspace path /sources/src of the folder added as src; the
        // second call finds nothing to remove.
        assertTrue(manager.removeSourceEntry(entries, new Path("/sources/src")));
        assertFalse(manager.removeSourceEntry(entries, new Path("/sources/src")));
        manager.saveSourceEntries(debug, entries);
        // Read back from the same configuration description without saving the project
        // description.
        assertEquals(2, manager.getSourceEntries(debug).size());
    }

    @Test
    public void setsToolOptions() throws Exception {
        IProject project = ManagedProjects.create("options", "cygwin");
        IConfiguration config = manager.getActiveConfiguration(project);
        manager.setLinkerFlags("-a -b", config);
        manager.addLinkerFlags("-c", config);
        manager.removeLinkerFlags("-b", config);
        // addLinkerFlags appends after a space, which gives -a -b -c, and removing -b takes it
        // together with the space before it, which leaves -a -c.
        assertEquals("-a -c", value(config, "gnu.cpp.link.option.flags"));
        manager.setCCompilerFlags("-Wall -g", config);
        manager.addCCompilerFlags("-O2", config);
        manager.removeCCompilerFlags("-g", config);
        // In the same way, -Wall -g -O2 loses " -g" and becomes -Wall -O2.
        assertEquals("-Wall -O2", value(config, "gnu.c.compiler.option.misc.other"));
        manager.setCppCompilerFlags("-x", config);
        manager.addCppCompilerFlags("-y", config);
        manager.removeCppCompilerFlags("-y", config);
        assertEquals("-x", value(config, "gnu.cpp.compiler.option.other.other"));

        manager.setCGProf(true, config);
        manager.setCppGProf(true, config);
        assertEquals(true, value(config, "gnu.c.compiler.option.debugging.gprof"));
        assertEquals(true, value(config, "gnu.cpp.compiler.option.debugging.gprof"));
        manager.setImportLibraryName("libapp.a", config);
        assertEquals("libapp.a", value(config, "gnu.cpp.link.option.implname"));
        manager.setCommand("clang", "gnu.cygwin.c.compiler", config);
        // Only the tool derived from gnu.cygwin.c.compiler gets the new command; the test relies
        // on the C compiler being tool 0 and the C++ compiler tool 1.
        assertEquals("clang", config.getTools()[0].getToolCommand());
        assertEquals("g++", config.getTools()[1].getToolCommand());

        manager.addLibraryFile("m", true, config);
        manager.addLibraryFile("pthread", true, config);
        // Appending skips a library that is already listed, while false replaces the whole list.
        manager.addLibraryFile("m", true, config);
        assertEquals(Arrays.asList("m", "pthread"), value(config, "gnu.cpp.link.option.libs"));
        manager.addLibraryFile("z", false, config);
        assertEquals(Arrays.asList("z"), value(config, "gnu.cpp.link.option.libs"));
    }

    @Test
    public void setsLevelsOfTheConfigurationsKindAndToolChain() throws Exception {
        IProject cygwin = ManagedProjects.create("levels", "cygwin");
        ICProjectDescription des = manager.getProjectDescription(cygwin);
        IConfiguration debug = manager.getActiveConfiguration(cygwin);
        IConfiguration release = ManagedBuildManager.getConfigurationForDescription(des.getConfigurationByName("MyRelease"));
        // Level names are given as words; each call sets both the C and the C++ option of the
        // configuration's own kind and leaves the option of the other kind empty.
        manager.setOptimizationLevel("MOST", debug, ToolChainId.Cygwin);
        manager.setDebuggingLevel("MINIMAL", release, ToolChainId.Cygwin);
        assertEquals("gnu.c.optimization.level.most", value(debug, "gnu.c.compiler.cygwin.exe.debug.option.optimization.level"));
        assertEquals("gnu.cpp.compiler.optimization.level.most", value(debug, "gnu.cpp.compiler.cygwin.exe.debug.option.optimization.level"));
        assertEquals("", value(debug, "gnu.c.compiler.cygwin.exe.release.option.optimization.level"));
        assertEquals("gnu.c.debugging.level.minimal", value(release, "gnu.c.compiler.cygwin.exe.release.option.debugging.level"));
        assertEquals("gnu.cpp.compiler.debugging.level.minimal", value(release, "gnu.cpp.compiler.cygwin.exe.release.option.debugging.level"));
        assertEquals("", value(release, "gnu.c.compiler.cygwin.exe.debug.option.debugging.level"));
        // an unknown level changes nothing
        manager.setOptimizationLevel("FAST", debug, ToolChainId.Cygwin);
        assertEquals("gnu.c.optimization.level.most", value(debug, "gnu.c.compiler.cygwin.exe.debug.option.optimization.level"));

        // A mingw project, so that the mingw option ids are checked too.
        IConfiguration mingw = manager.getActiveConfiguration(ManagedProjects.create("mingw", "mingw"));
        manager.setOptimizationLevel("NONE", mingw, ToolChainId.Mingw);
        manager.setDebuggingLevel("MAX", mingw, ToolChainId.Mingw);
        assertEquals("gnu.c.optimization.level.none", value(mingw, "gnu.c.compiler.mingw.exe.debug.option.optimization.level"));
        assertEquals("gnu.c.debugging.level.max", value(mingw, "gnu.c.compiler.mingw.exe.debug.option.debugging.level"));
    }

    @Test
    public void flagsAreAddedAndRemovedAsSubstrings() throws Exception {
        IConfiguration config = manager.getActiveConfiguration(ManagedProjects.create("flags", "cygwin"));
        manager.setLinkerFlags("-lfoo -s", config);
        // "-l" stands in "-lfoo" already
        manager.addLinkerFlags("-l", config);
        // absent: nothing to remove
        manager.removeLinkerFlags("-x", config);
        assertEquals("-lfoo -s", value(config, "gnu.cpp.link.option.flags"));
        // the first flag leaves the space that followed it
        manager.removeLinkerFlags("-lfoo", config);
        assertEquals(" -s", value(config, "gnu.cpp.link.option.flags"));
    }

    /**
     * Reaches the extension option map of managed build, as CDTProjectManager does.
     */
    static class ExtensionOptions extends ManagedBuildManager {
        /**
         * getExtensionOptionMap is called from this subclass of ManagedBuildManager; the map is
         * keyed by option id.
         */
        static Map<String, IOption> map() {
            return getExtensionOptionMap();
        }
    }

    @Test
    public void forgetsADeletedProject() throws Exception {
        IProject project = ManagedProjects.create("deleted", "cygwin");
        IConfiguration config = manager.getActiveConfiguration(project);
        manager.setLinkerFlags("-s", config);
        // Tool 2 is the linker; the option that setLinkerFlags made for this configuration has its
        // own id, and that id is in the extension option map.
        String optionId = config.getTools()[2].getOptionBySuperClassId("gnu.cpp.link.option.flags").getId();
        assertTrue(ExtensionOptions.map().containsKey(optionId));

        // Deleting the project takes its option out of the map and its build information away, and
        // the manager drops it from prjToOptMap and oldCProjDesc.
        project.delete(true, true, null);
        assertFalse(ExtensionOptions.map().containsKey(optionId));
        assertNull(ManagedBuildManager.getBuildInfo(project));
        assertFalse(manager.prjToOptMap.containsKey(project));
        // oldCProjDesc holds references whose get() can return null, and those are passed over.
        assertTrue(manager.oldCProjDesc.stream().noneMatch(d -> d.get() != null && d.get().getProject() == project));

        // without options made for it, a project's build information is left as it is
        IProject plain = ManagedProjects.create("deletedPlain", "cygwin");
        plain.delete(true, true, null);
        assertNotNull(ManagedBuildManager.getBuildInfo(plain));
    }
}
