/*
 * Stand-in for CDT's managed-build plug-in (org.eclipse.cdt.managedbuilder.core), which no registry
 * serves: only what CDTProjectManager calls, written from those calls.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;

/**
 * The extension definitions, which in CDT come from plug-ins' plugin.xml: for Cygwin and MinGW
 * one executable project type (gnu.cygwin.exe, gnu.mingw.exe) and one tool-chain
 * (gnu.cygwin.toolchain, gnu.mingw.toolchain), each with the configurations "Debug" and "Release"
 * (gnu.cygwin.exe.debug, ...); the builders gnu.builder.make (of every tool-chain) and
 * gnu.builder.internal. A tool-chain has a C compiler, a C++ compiler and a C++ linker, its target
 * tool, with the options by which CDTProjectManager finds them.
 */
public final class Extensions {

    public static final Map<String, IProjectType> projectTypes = new HashMap<>();
    public static final Map<String, IToolChain> toolChains = new HashMap<>();
    public static final Map<String, IBuilder> builders = new HashMap<>();
    public static final Map<String, IOption> options = new HashMap<>();
    private static final List<Configuration> configurations = new ArrayList<>();

    static {
        Builder make = new Builder("gnu.builder.make", "Gnu Make Builder");
        builders.put(make.getId(), make);
        builders.put("gnu.builder.internal", new Builder("gnu.builder.internal", "CDT Internal Builder"));

        IOption cOther = option("gnu.c.compiler.option.misc.other", "gnu.c.compiler.category.other", "");
        IOption cGProf = option("gnu.c.compiler.option.debugging.gprof", "gnu.c.compiler.category.debug", false);
        IOption cppOther = option("gnu.cpp.compiler.option.other.other", "gnu.cpp.compiler.category.other", "");
        IOption cppGProf = option("gnu.cpp.compiler.option.debugging.gprof", "gnu.cpp.compiler.category.debug", false);
        IOption linkFlags = option("gnu.cpp.link.option.flags", "gnu.cpp.link.category.other", "");
        IOption implName = option("gnu.cpp.link.option.implname", "gnu.cpp.link.category.shared", "");
        IOption libs = option("gnu.cpp.link.option.libs", "gnu.cpp.link.category.libs", List.of());

        for (String tc : new String[] { "cygwin", "mingw" }) {
            IProjectType exe = new IProjectType() {
            };
            projectTypes.put("gnu." + tc + ".exe", exe);
            ToolChain toolChain = new ToolChain("gnu." + tc + ".toolchain", make, compiler("c", tc, "gcc", cOther, cGProf),
                    compiler("cpp", tc, "g++", cppOther, cppGProf),
                    new Tool("gnu." + tc + ".cpp.linker", "g++", linkFlags, implName, libs));
            toolChains.put(toolChain.getId(), toolChain);
            configurations.add(new Configuration("gnu." + tc + ".exe.debug", "Debug", exe, toolChain, "exe"));
            configurations.add(new Configuration("gnu." + tc + ".exe.release", "Release", exe, toolChain, "exe"));
        }
    }

    /**
     * @return the extension configurations of that tool-chain and project type
     */
    public static IConfiguration[] configurations(IToolChain toolChain, IProjectType projectType) {
        List<IConfiguration> found = new ArrayList<>();
        for (Configuration c : configurations) {
            if (c.getToolChain() == toolChain && c.projectType == projectType) found.add(c);
        }
        return found.toArray(new IConfiguration[0]);
    }

    /**
     * The C or C++ compiler of a tool-chain: its other flags, gprof, and its optimization and
     * debugging levels for configurations made from "Debug" and from "Release".
     */
    private static Tool compiler(String lang, String tc, String command, IOption other, IOption gprof) {
        List<IOption> options = new ArrayList<>(List.of(other, gprof));
        for (String kind : new String[] { "debug", "release" }) {
            String prefix = "gnu." + lang + ".compiler." + tc + ".exe." + kind + ".option.";
            options.add(option(prefix + "optimization.level", "gnu." + lang + ".compiler.category.optimization", ""));
            options.add(option(prefix + "debugging.level", "gnu." + lang + ".compiler.category.debug", ""));
        }
        return new Tool("gnu." + tc + "." + lang + ".compiler", command, options.toArray(new IOption[0]));
    }

    private static IOption option(String id, String categoryId, Object value) {
        IOptionCategory category = () -> categoryId;
        IOption option = new Option(id, category, value);
        options.put(id, option);
        return option;
    }

    private Extensions() {
    }
}
