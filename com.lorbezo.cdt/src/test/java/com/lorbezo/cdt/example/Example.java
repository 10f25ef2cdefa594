package com.lorbezo.cdt.example;

import com.lorbezo.cdt.EclipseRuntime;
import com.lorbezo.cdt.analysis.ExecutionPaths;
import com.lorbezo.cdt.analysis.ExecutionPathsBuilder;
import com.lorbezo.cdt.parser.CParser;
import com.lorbezo.cdt.util.StackWeighter;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;

/**
 * Starts the Eclipse runtime with the plug-in and, for each C file named on the command line,
 * prints every function with its number of execution paths and its smallest and largest stack use.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        EclipseRuntime.start();
        int status = 0;
        for (String arg : args) {
            try {
                CParser parser = new CParser(new File(arg));
                StackWeighter weighter = new StackWeighter();
                System.out.println(arg);
                for (Map.Entry<String, IASTFunctionDefinition> fn : new TreeMap<>(parser.getFunctions()).entrySet()) {
                    ExecutionPaths paths = ExecutionPathsBuilder.getDefault().forFunction(fn.getValue());
                    System.out.println("  " + fn.getKey() + ": " + paths.exactSize() + " execution paths, stack "
                            + paths.getMin(weighter).weight(weighter) + " to " + paths.getMax(weighter).weight(weighter)
                            + " bytes");
                }
            } catch (RuntimeException e) {
                // the plug-in reports its errors (a missing file, an empty one) as RuntimeExceptions
                System.err.println(arg + ": " + e.getMessage());
                status = 1;
            }
        }
        System.exit(status);
    }
}
