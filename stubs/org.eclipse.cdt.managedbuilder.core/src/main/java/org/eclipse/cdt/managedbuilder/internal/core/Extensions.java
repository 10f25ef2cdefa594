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
            ToolChain toolChain = new ToolChain("gnu." + tc + ".toolchain", make,
                    new Tool("gnu." + tc + ".c.compiler", "gcc", cOther, cGProf, level("c", tc, "debug", "optimization"),
                            level("c", tc, "release", "optimization"), level("c", tc, "debug", "debug"),
                            level("c", tc, "release", "debug")),
                    new Tool("gnu." + tc + ".cpp.compiler", "g++", cppOther, cppGProf, level("cpp", tc, "debug", "optimization"),
                            level("cpp", tc, "release", "optimization"), level("cpp", tc, "debug", "debug"),
                            level("cpp", tc, "release", "debug")),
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
     * The optimization or debugging level option of the C or C++ compiler of a tool-chain, for a
     * configuration made from "Debug" or "Release" (kind).
     */
    private static IOption level(String lang, String tc, String kind, String level) {
        String what = level.equals("debug") ? "debugging" : level;
        return option("gnu." + lang + ".compiler." + tc + ".exe." + kind + ".option." + what + ".level",
                "gnu." + lang + ".compiler.category." + level, "");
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
