package com.lorbezo.cdt.parser;

import com.lorbezo.cdt.util.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarationStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.gnu.c.GCCLanguage;
import org.eclipse.cdt.core.model.ILanguage;
import org.eclipse.cdt.core.parser.FileContent;
import org.eclipse.cdt.core.parser.IScannerInfo;
import org.eclipse.cdt.core.parser.IScannerInfoProvider;
import org.eclipse.cdt.core.parser.IncludeFileContentProvider;
import org.eclipse.cdt.core.parser.ParserUtil;
import org.eclipse.cdt.core.parser.ScannerInfo;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Wrap Eclipse C-Parser to make queries easier.
 * 
 */
public class CParser {
	/**
	 * Explicitly set file name; when <code>null</code> the path of the unit is used.
	 */
	protected String filename = null;
	/**
	 * Wrapped AST. 
	 */
	protected IASTTranslationUnit unit;

	/**
	 * This is the full code of this unit.
	 */
	protected String unitCode = null; 
	/**
	 * Reference to the -- lazily initialized -- map of functions
	 * of the {@link unit}.
	 * It is initialized lazily because it could be not needed
	 * for every unit.
	 * However if it is not <code>null</code> it points to the real
	 * map.
	 */
	protected Map<String, IASTFunctionDefinition> functions = null;
	/**
	 * Reference to the -- lazily initialized -- map of global variables
	 * of the {@link unit}.
	 * It is initialized lazily because it could be not needed
	 * for every unit.
	 * However if it is not <code>null</code> it points to the real
	 * map.
	 */
	protected HashMap<String, IASTDeclarator> globals = null;

	/**
	 * Reference to the -- lazily initialized -- map of C typedefs
	 * of the {@link unit}.
	 * It is initialized lazily because it could be not needed
	 * for every unit.
	 * However if it is not <code>null</code> it points to the real
	 * map.
	 */
	protected HashMap<String, IASTDeclarator> typedefs = null;
	
	/**
	 * Initialize from an AST already in memory.
	 * The AST must not necessarily come from a physical file.
	 * @param unit {@link IASTTranslationUnit} in memory
	 */
	public CParser(IASTTranslationUnit unit) {
		// Nothing is read here; getUnitCode() later loads the text from the unit's file path.
		this.unit = unit; 
	}
	
	/**
	 * Parse {@code code} as a C-file.
	 * This is needed in two situation mainly:
	 * for snippets and generated C-code.
	 * If you are interested in parsing
	 * a common file then {@link CParser(File)} is
	 * more suitable.
	 * Be warned that this is a costly operation as the snippet
	 * is first written to a temporary file and then parsed
	 * from that file.
	 * @param code generated or snippet to be parsed
	 */
	public CParser(String code) {
		try {
			File f = File.createTempFile(getClass().getName(), ".c");
			// Fallback removal at JVM exit in case the explicit delete below is never reached.
			f.deleteOnExit();
			try{
				Writer wr= new BufferedWriter(new FileWriter(f));
				wr.write(code);
				wr.close();
			}catch(IOException eEx){
				Utils.error(eEx);
			}
			init(f);
			// The text must be cached while the temporary file still exists. getFilename()
			// resolves to that file's path, so later calls to getCode() and getIndentation() read
			// only the cached copy.
			getUnitCode();
			f.delete();
		}catch(IOException eEx){
			Utils.error(eEx);
		}
	}
	
	/**
	 * Initialize {@link unit} from a {@link File}
	 * @param f
	 */
	public CParser(File f) {
		init(f);
	}
	
	/**
	 * Get the underlying implementation class: Eclipses C-Parser.
	 * @return AST used under the hood 
	 */
	public IASTTranslationUnit getUnit() {
		return unit;
	}
	
	/**
	 * Initialize {@link unit}.
	 * Heavy lifting is performed inside {@link doParseUnit}.
	 * If {@code f} belongs to an already opened C project then
	 * it will be opened using that.
	 * Otherwise a temporary project is created to handle the parsing.
	 * @param f 
	 */
	protected void init(final File f) {
		if(!f.exists()) Utils.error("File "+f+" does not exists"); 
		// Prefer an accessible C project that already contains the file, so its defined symbols
		// and include paths apply. The first matching file wins.
		for(IFile cfile : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(f.getAbsoluteFile().toURI())) {
			if (!cfile.isAccessible() || !Utils.isCProject(cfile.getProject())) continue;
			doParseUnit(cfile, f.toString());
			return;
		}
		//utility temporary project:
		String tmp=getClass().getSimpleName()+System.currentTimeMillis();
		final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(tmp);
		if(project.exists()) Utils.error("Project "+project.getName()+" already exists");
		try {
			// Project creation, linking, parsing and closing run as one workspace operation.
			// Locking the root blocks other workspace changes meanwhile, and AVOID_UPDATE defers
			// resource notifications until the run ends.
			ResourcesPlugin.getWorkspace().run(
					new IWorkspaceRunnable() {

						@Override
						public void run(IProgressMonitor monitor)
								throws CoreException {
							project.create(monitor);
							project.open(monitor);
						    // Hidden so the helper project does not appear in workspace views.
						    project.setHidden(true);
						    
						    IFolder src = project.getFolder("src");
						    IPath path = Path.fromOSString(f.getAbsoluteFile().getParent());
						    // Link the file's own directory instead of copying it, so the file is
						    // parsed where it lies.
						    src.createLink(path, IResource.HIDDEN, monitor);
						    IFile cfile = src.getFile(f.getName());
						    
						    doParseUnit(cfile, f.toString());
						    
						    project.close(monitor);
						}
					},
					ResourcesPlugin.getWorkspace().getRoot(),
					IWorkspace.AVOID_UPDATE,
					new NullProgressMonitor()
			);
		}catch(CoreException eEx){
			Utils.error(eEx);
		}finally{
			// Take the location before deletion so the project directory can still be found
			// afterwards.
			File ploc=project==null||project.getLocation()==null?null:project.getLocation().toFile();
			if(project.exists()) {
				try {
					// Deleting a project removes only the link for a linked folder, never the
					// linked directory on disk.
					project.delete(true, true, new NullProgressMonitor());
				} catch (CoreException e) {
					Utils.error(e);
				} 
			}
			// File.delete removes a directory only when it is empty, so leftover content keeps it.
			if(ploc!=null&&ploc.exists()) ploc.delete();
		}
	}
	
	/**
	 * Do the actual parsing of the unit.
	 * 
	 * This is common for source file parsing and snippet parsing.
	 * Defined symbols and include paths are taken from the scanner
	 * information of the file's project when available.
	 * 
	 * @param cfile
	 * @param filepath
	 */
	protected void doParseUnit(IFile cfile, String filepath) {
		IncludeFileContentProvider contentProvider = IncludeFileContentProvider.getSavedFilesProvider();
		ScannerInfo info= new ScannerInfo();
		IScannerInfoProvider provider = CCorePlugin.getDefault().getScannerInfoProvider(cfile.getProject());
		// Without a provider or build info, parsing uses an empty ScannerInfo with no macros and
		// no include paths.
		if(provider!=null){
			IScannerInfo buildScanInfo=provider.getScannerInformation(cfile.getProject());
			if(buildScanInfo!=null)info=new ScannerInfo(buildScanInfo.getDefinedSymbols(), buildScanInfo.getIncludePaths());
		}
		
		FileContent content = FileContent.create(cfile);
		// Falls back to reading straight from the file system location when the workspace gives no
		// content.
		if(content==null) content = FileContent.createForExternalFileLocation(cfile.getLocation().toOSString());
		ILanguage language = GCCLanguage.getDefault();		
		try {
			// No index is passed, so names are resolved only within this unit and its includes.
			unit = language.getASTTranslationUnit(
					content, 
					info, 
					contentProvider, 
					null, 
					ILanguage.OPTION_IS_SOURCE_UNIT, 
					ParserUtil.getParserLogService()
			);
			
			chkUnit(filepath);
		}catch(CoreException eEx){
			Utils.error(eEx);
		}
	}	
	
	/**
	 * Check the loaded unit for possible abnormalities
	 * and abort if there are any.
	 * @param file filename for error messages
	 */
	protected void chkUnit(String file){
		// A unit with no location, or with nothing at all parsed (not even comments or macros), is
		// treated as empty.
		if(unit.getFileLocation()==null||
			(unit.getChildren().length==0&&
			unit.getComments().length==0&&
			unit.getDeclarations().length==0&&
			unit.getIncludeDirectives().length==0&&
			unit.getMacroDefinitions().length==0&&
			unit.getPreprocessorProblems().length==0)
		) {
			Utils.error("Empty file : "+file);
		}
	}	
	
	public String getFilename(){
		// An explicit filename also redirects which file getUnitCode() reads.
		return filename==null?unit.getFilePath():filename;
	}
	
	/**
	 * Returns this for chaining.
	 */
	public CParser setFilename(String filename){
		this.filename=filename;
		return this;
	}
	
	public String getUnitCode(){
		// Read once and cached; later changes to the file are not seen.
		if(unitCode==null){
			File f=new File(getFilename());
			char buf[]=new char[(int)f.length()];
			int len=0;
			try{
				FileReader rd=new FileReader(f);
				len=rd.read(buf);
				rd.close();
			}catch(IOException eEx){
				Utils.error(eEx);
			}
			unitCode=new String(buf, 0, len);
		}
		return unitCode;
	}
	
	/**
	 * Get the original C-code of {@param node}.
	 * When {@link IASTNode#getRawSignature} returns nothing the code is
	 * taken from the unit code using the node's file location.
	 * 
	 * For the translation unit the whole code is returned; this is returned
	 * by {@link getUnitCode}. 
	 * 
	 * @param node to get the code of
	 * @return source code of the node
	 */
	public String getCode(IASTNode node){
		if(node==getUnit()) return getUnitCode();
		String rawSignature=node.getRawSignature();
		// When the node has no raw text, its location indexes the unit code. For example, offset
		// 10 and length 5 give substring(10, 15).
		if((rawSignature==null||rawSignature.length()==0)&&node.getFileLocation()!=null){
			int min=node.getFileLocation().getNodeOffset();
			int max=min+node.getFileLocation().getNodeLength();
			rawSignature=getUnitCode().substring(min, max);
		}
		return rawSignature;
	}
	
	/**
	 * Get indentation before {@param node}.
	 * 
	 * @param node which indentation is to be evaluated
	 * @return indentation of the node including all whitespace
	 */
	public String getIndentation(IASTNode node){
		// Scans back from the node start to a line break or non-whitespace character, then
		// collects the whitespace up to the node. For "\n\t  x" with x at 4 this gives "\t  ". For
		// "a = x" it gives " ".
		if(node.getFileLocation()!=null) {
			int offset=node.getFileLocation().getNodeOffset();
			int max=offset;
			String code=getUnitCode();
			if(max>=code.length())Utils.halt();
			while(offset>0) {
				--offset;
				char c=code.charAt(offset);
				if(c=='\n'||c=='\r') break;
				if(!Character.isWhitespace(c)) break;
				// Whitespace up to the file's start: the forward loop collects from its first character.
				if(offset==0) offset=-1;
			}
			StringBuilder sb=new StringBuilder();
			while(offset<max){
				++offset;
				char c=code.charAt(offset);
				if(!Character.isWhitespace(c)) break;
				sb.append(c);
			}
			return sb.toString();
		}
		// Nodes without a file location have no indentation and yield null.
		return null;
	}
	
	/**
	 * Extract all the functions parsed from the unit.
	 * @return map with key function name and value function definition
	 */
	public Map<String, IASTFunctionDefinition> getFunctions() {
		// Built on first call and never rebuilt. A HashMap gives no particular order.
		if(functions==null) {
			functions = new HashMap<>();
			
			for(IASTDeclaration decl : unit.getDeclarations()) {
				if(!(decl instanceof IASTFunctionDefinition)) continue;
				// Skips definitions pulled in from included files. A later definition with the
				// same name replaces an earlier one.
				if(!decl.isPartOfTranslationUnitFile()) continue;
				IASTFunctionDefinition fd = (IASTFunctionDefinition)decl;				
				if(fd.getDeclarator()!=null)functions.put(fd.getDeclarator().getName().toString(), fd);
			} 
		}
		return functions;
	}
	
	/**
	 * Extract global variables from the unit.
	 * @return map with key variable name and value variable declaration 
	 */
	public Map<String, IASTDeclarator> getGlobalVariables() {
		if(globals==null) {
			// Keeps declaration order. Unlike getFunctions, declarations from included files are
			// not filtered out here.
			globals = new LinkedHashMap<>();
			
			for(IASTDeclaration decl : unit.getDeclarations()) {
				getCode(decl);
				if(!(decl instanceof IASTSimpleDeclaration)) continue; 
				IASTSimpleDeclaration sd = (IASTSimpleDeclaration)decl;
				// Typedef, auto and register declarations are not treated as globals.
				switch(sd.getDeclSpecifier().getStorageClass()){
					case IASTDeclSpecifier.sc_extern:
					case IASTDeclSpecifier.sc_static:
					case IASTDeclSpecifier.sc_unspecified:
						for(IASTDeclarator d:sd.getDeclarators()) {
							//we are not interested in function prototypes
							if(d instanceof IASTFunctionDeclarator){
								//a function pointer like (*plugin)() is kept as a variable
								if(d.getNestedDeclarator()==null||d.getNestedDeclarator().getPointerOperators().length==0) continue;
							}
							while(d.getNestedDeclarator()!=null) d=d.getNestedDeclarator();
							// The innermost declarator carries the name, e.g. plugin in
							// (*plugin)(). It, not the outer declarator, is stored. A repeated
							// name replaces the value but keeps its first position.
							globals.put(d.getName().toString(), d);
						}
				}
			}
		}
		return globals;
	}
	
	/**
	 * Extract typedef-declarations from the unit.
	 * @return map of typedefs found key name of typedef value declaration
	 */
	public Map<String, IASTDeclarator> getTypedefs() {
		if(typedefs==null) {
			// Keeps declaration order. Repeated typedef names keep the last declarator.
			typedefs = new LinkedHashMap<>();
			
			for(IASTDeclaration decl : unit.getDeclarations()) {
				if(!(decl instanceof IASTSimpleDeclaration)) continue; 
				IASTSimpleDeclaration sd = (IASTSimpleDeclaration)decl;
				if(sd.getDeclSpecifier().getStorageClass()!=IASTDeclSpecifier.sc_typedef) continue;
				for(IASTDeclarator d:sd.getDeclarators()) {
					while(d.getNestedDeclarator()!=null) d=d.getNestedDeclarator();
					typedefs.put(d.getName().toString(), d);
				}
			}
		}
		return typedefs;
	}
	
	/**
	 * Get the nearest ancestor of {@param node} that is an {@link IASTStatement}.
	 * For instance the {@link IASTStatement} enclosing a variable
	 * which is part of an expression which is inside an if statement.
	 * 
	 * @param node this is the source {@link IASTNode}
	 * @return {@link IASTStatement} that is parent to {@param node} or <code>null</code> when no parent statement exists
	 */
	protected IASTStatement getEnclosingStatement(IASTNode node) {
		// Starts from the parent, so a statement passed in is never returned itself.
		// getEnclosingFunction, by contrast, can return its argument.
		node=node==null?null:node.getParent();
		while (node!=null){
			if (node instanceof IASTStatement) return (IASTStatement) node;
			node=node.getParent();
		}
		return null;
	}
	
	/**
	 * Get the function definition that encloses a language element.
	 * If {@param node} is itself a function definition it is returned.
	 * 
	 * @param node this is the source {@link IASTNode}
	 * @return {@link IASTFunctionDefinition} enclosing {@param node} or <code>null</code> when there is none
	 */
	protected IASTFunctionDefinition getEnclosingFunction(IASTNode node) {
		while (node!=null &&!(node instanceof IASTFunctionDefinition))node=node.getParent();
		return (IASTFunctionDefinition)node;
	}	
	
	/**
	 * Get the first actual statement from function definition.
	 * If the body is not a compound statement it is returned itself;
	 * otherwise the first top-level statement of the body that is not
	 * an {@link IASTDeclarationStatement} is returned.
	 * @param def
	 * @return {@link IASTStatement} which is the first statement that is not a declaration, or <code>null</code>
	 */
	protected IASTStatement getFirstNonDeclarationStatement(IASTFunctionDefinition def) {
		IASTStatement body = def.getBody();
		if(!(body instanceof IASTCompoundStatement)&&!(body instanceof IASTDeclarationStatement)) return body;
		for(IASTStatement stm:((IASTCompoundStatement)body).getStatements()) {
			if(stm instanceof IASTDeclarationStatement)continue;
			return stm;
		}
		return null;
	}
	
	/**
	 * Get the exit statements of {@param def}:
	 * all return statements and the last statement of the body.
	 * @param def subject function definition
	 * @return collection of {@link IASTStatement}
	 */
	protected Collection<IASTStatement> getLastStatements(IASTFunctionDefinition def){
		// A set, so a return that is also the last statement is listed once.
		final Set<IASTStatement> ret=new HashSet<IASTStatement>();
		IASTStatement body = def.getBody();
		// The visitor also finds returns nested in inner blocks, loops and conditions.
		body.accept((new ASTVisitor(){
			{
				shouldVisitStatements = true;				
			}
			
			public int visit(IASTStatement statement){
				if(statement instanceof IASTReturnStatement) ret.add(statement);
				return super.visit(statement);
			}
		}));
		if(body instanceof IASTCompoundStatement) {
			IASTStatement stms[]=((IASTCompoundStatement)body).getStatements();
			// The last top-level statement is added whether or not it is a return. An empty body
			// adds nothing.
			if(stms.length>0) ret.add(stms[stms.length-1]);
		}
		return ret;
	}
	
	/**
	 * Scan {@param in} and return the set of names encountered.
	 * @param in the code to scan
	 * @return set of names
	 */
	public Set<String> getNames(IASTNode in){
		Set<String> names=new HashSet<>(); 
		in.accept((new ASTVisitor(){
			{
				shouldVisitNames = true;
				shouldVisitDeclarations = true;
				shouldVisitInitializers = true;
				shouldVisitParameterDeclarations = false;
				shouldVisitDeclarators = true;
				shouldVisitDeclSpecifiers = true;
				shouldVisitExpressions = true;
				shouldVisitStatements = true;
				shouldVisitTypeIds = true;
				shouldVisitEnumerators = false;
				shouldVisitTranslationUnit = false;
				shouldVisitProblems = true;
			}
			
			public int visit(IASTName nm){
				// Names are stored as text, so different symbols with the same spelling collapse
				// into one entry.
				names.add(nm.toString());
				return super.visit(nm);
			}			
		}));
		return names;
	}
	
	/**
	 * Get all names that match {@code researchedName} in {@param code}.
	 * 
	 * @param researchedName name to be looked for
	 * @param code code to scan
	 * @return set of IASTName objects pointing to the name
	 */
	public Set<IASTName> getSameNames(String researchedName,IASTNode code) {
		final Set<IASTName> names=new HashSet<>(); 
		code.accept((new ASTVisitor(){
			{
				shouldVisitNames = true;
				shouldVisitDeclarations = false;
				shouldVisitInitializers = true;
				shouldVisitParameterDeclarations = false;
				shouldVisitDeclSpecifiers = true;
				shouldVisitExpressions = true;
				shouldVisitStatements = true;
				shouldVisitTypeIds = true;
				shouldVisitEnumerators = true;
				shouldVisitTranslationUnit = false;
				shouldVisitProblems = true;
			}
			
			public int visit(IASTName nm){					
				// Compares spelling only, with no binding check, so a shadowing local of the same
				// name also matches.
				if(nm.toString().equals(researchedName)) names.add(nm);
				return super.visit(nm);
			}
			
			public int visit(IASTDeclaration declaration){
				//we do not want names from declarations in case this is a declaration-statement
				return ASTVisitor.PROCESS_SKIP;
			}
		}));
		return names;
	}
	
	/**
	 * Collect all functions called in {@param code}.
	 * @param code Code block to scan
	 * @return set of names of the called functions
	 */
	public Set<String> getCalledFunctions(IASTNode code){
		final Set<String> fcns=new HashSet<>(); 
		code.accept((new ASTVisitor(){
			{
				shouldVisitNames = true;
				shouldVisitDeclarations = false;
				shouldVisitInitializers = true;
				shouldVisitParameterDeclarations = false;
				shouldVisitDeclarators = true;
				shouldVisitDeclSpecifiers = true;
				shouldVisitExpressions = true;
				shouldVisitStatements = true;
				shouldVisitTypeIds = true;
				shouldVisitEnumerators = false;
				shouldVisitTranslationUnit = false;
				shouldVisitProblems = true;
			}
			
			public int visit(IASTExpression expression){
				if(expression instanceof IASTFunctionCallExpression){
					IASTFunctionCallExpression fcnCall=(IASTFunctionCallExpression)expression;
					// Only calls through a plain identifier count. Calls through pointers, e.g.
					// (*fp)(), or through struct members are not recorded.
					if(fcnCall.getFunctionNameExpression() instanceof IASTIdExpression)
						fcns.add(((IASTIdExpression)fcnCall.getFunctionNameExpression()).getName().toString());
				}
				return super.visit(expression);
			}
		}));
		return fcns;		
	}
	
	/**
	 * Collect functions called directly or indirectly from fromFcn.
	 * @param fromFcn name of the root function
	 * @param called map to add all the called functions to
	 */
	public void collectCalledFunctions(String fromFcn, Map<String, IASTFunctionDefinition> called) {
		IASTFunctionDefinition fcnDef=getFunctions().get(fromFcn);
		// Functions not defined in this unit, such as library calls, stop the walk. Already
		// collected names stop it too, so recursive and mutually recursive calls terminate.
		// Recursion depth equals the longest new call chain.
		if(fcnDef==null||called.containsKey(fromFcn)) return;
		called.put(fromFcn, fcnDef);
		// Follows only the calls that getCalledFunctions reports for the body.
		for(String call : getCalledFunctions(fcnDef.getBody()))
			collectCalledFunctions(call, called);
	}	
}
