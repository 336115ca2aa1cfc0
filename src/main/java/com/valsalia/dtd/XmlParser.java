/*
 * XmlParser drives a table-driven DTD parse for the ParserHandle base: tokens come from a
 * DtdScanner through nextToken, and reductions go through performAction to a DtdActions delegate.
 * parse clears all per-run state, checks the namespace flags, builds a fresh DtdGrammar, starts
 * the scanner on it and then flushes queued event strings. External and text entities are cached
 * in three ObjectMaps: nameCache is keyed by source key and DTD URL, while globalCache (scope 1)
 * and localCache (any other scope) are keyed by the caller's entity key. The emit methods have
 * empty bodies, so event reporting has no effect unless a subclass overrides them.
 */
package com.valsalia.dtd;

import com.valsalia.concurrent.BaseStream;
import com.valsalia.concurrent.DbFile;
import com.valsalia.concurrent.FileFactory2;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.ObjectMap;
import com.valsalia.global.ObjectStack;
import com.valsalia.parser.ParseValue;
import com.valsalia.parser.ParserHandle;

public class XmlParser extends ParserHandle {
    /**
     * Decoded once when the class loads and shared by every instance; getFirstNameChars hands out
     * this same array rather than a copy, so callers must not change it.
     */
    protected static final short[][] firstNameChars = ByteUtil.decodeShortArrays("");

    /**
     * Shared by all instances and returned as-is by getNameChars.
     */
    protected static final short[][] nameChars = ByteUtil.decodeShortArrays("");

    /**
     * Shared by all instances and returned as-is by getNcNameChars.
     */
    protected static final short[][] ncNameChars = ByteUtil.decodeShortArrays("");

    /**
     * Created by createActions; every reduction is forwarded to it, and initActions points its
     * parser and dtd fields at this object's state.
     */
    protected DtdActions delegate;

    FileOptions input;

    /**
     * Built in the constructor with a reference to this parser; it supplies every token and also
     * expands attribute default values in handleNode.
     */
    DtdScanner builder;

    /**
     * Grammar of the current run, replaced on each parse call; it stays null until the first parse
     * assigns it.
     */
    DtdGrammar result;

    /**
     * One entity can sit here under two keys, the loaded source's key and, when non-empty, the DTD
     * URL it was requested by.
     */
    ObjectMap nameCache = new ObjectMap(31);

    /**
     * Used whenever the scope argument is 1.
     */
    ObjectMap globalCache = new ObjectMap(31);

    /**
     * Used for every scope value other than 1.
     */
    ObjectMap localCache = new ObjectMap(31);

    String encoding = null;

    /**
     * When true, resetState also resets pendingEvents; checkNamespaces rejects a run where this
     * and namespacePrefixes are both false.
     */
    boolean namespaces = true;

    boolean namespacePrefixes = false;

    protected ObjectStack stringPool = new ObjectStack(20);

    /**
     * Strings queued while the scanner runs; flushEvents emits them only after the scanner has
     * finished.
     */
    protected EventList pendingEvents = new EventList();

    /**
     * Element rules by id, filled through putElement and read through getElement; cleared at the
     * start of each parse.
     */
    private ObjectMap elementMap = new ObjectMap();

    @Override
    public short[][] getFirstNameChars() {
        return firstNameChars;
    }

    @Override
    public short[][] getNameChars() {
        return nameChars;
    }

    @Override
    public short[][] getNcNameChars() {
        return ncNameChars;
    }

    @Override
    protected void createActions() {
        delegate = new DtdActions();
    }

    @Override
    public ParseValue performAction(int yyparser, ParserHandle handle, ObjectStack stack, int yyTop) throws DtdParseException {
        // Pure pass-through, so createActions must have run before the first reduction or delegate
        // is null.
        return delegate.performAction(yyparser, handle, stack, yyTop);
    }

    @Override
    public int getInitialState() {
        return 0;
    }

    @Override
    public int getTraceLevel() {
        return 0;
    }

    @Override
    public int getRecoveryMode() {
        return 0;
    }

    @Override
    public int getTokenMode() {
        return 1;
    }

    @Override
    public void initActions() throws DtdParseException {
        // delegate.dtd receives whatever result holds at call time, so this must run after parse
        // assigns the new grammar for the actions to build into the current run.
        delegate.parser = this;
        delegate.dtd = result;
    }

    @Override
    public ParseValue nextToken() throws DtdParseException {
        // Token supply is fully delegated; this class keeps no lookahead of its own.
        return builder.nextToken();
    }

    // Parses a fixed set of sample files from a local test directory.
    public static void runTestFiles(String[] args) {
        try {
            // A single FileOptions and a single DtdReader are shared by every file in the list.
            FileOptions input = new FileOptions(0, null, null, null);
            DtdReader xp = new DtdReader(input);
            String[] files = {
                "hello.xml",
                "expansion.xml",
                "test.xml",
                "userinfo0.xml",
                "status.xml",
                "factbook.xml",
                "Categories.xml",
                "Employees.xml",
                "Order_Details.xml",
                "Orders.xml",
                "Products.xml",
                "Shippers.xml",
                "Suppliers.xml",
                "Customers.xml",
                "classpath-tmpl.xml",
                "site.xml",
                "namespace-changingprefixes.xml",
                "namespace-simpleprefixes.xml",
                "namespaces.xml",
                "address1.xml",
                "address2.xml",
                "build.xml",
                "MimeTypes.xml",
                "commands.xml",
                "symbols.xml",
                "system.xml",
                "webadmin.xml",
                "xindice.xml",
                "forrest.properties.xml",
                "maven.xml",
                "project.xml",
                "CreateIndex.xml",
                "CreateTables.xml",
                "CreateTables3.xml",
                "InsertData.xml",
                "LoadTestExample.xml",
                "LoaderExample1.xml",
                "configure.xml",
                "manuals.xml",
                "extras.xml",
                "directlinks.xml",
                "navigation.xml",
                "OctopusManual.xml",
                "AccessConf.xml",
                "",
                "CsvConf.xml",
                "DB2Conf.xml",
                "ExcelConf.xml",
                "HypersonicSQLConf.xml",
                "I18nConf.xml",
                "InformixConf.xml",
                "InstantDBConf.xml",
                "MSQLConf.xml",
                "",
                "",
                "OctetstringConf.xml",
                "OracleConf.xml",
                "ParadoxConf.xml",
                "PostgreSQLConf.xml",
                "QEDConf.xml",
                "StandardConf.xml",
                "SybaseConf.xml",
                "XMLConf.xml",
                "schema.xml",
                "ns.xml",
                "foc-header.xml",
                "foc-sidebar.xml",
                "biblio.xml",
                "header.xml",
                "mods.xml",
                "sidebar.xml",
                "bibquery.xml",
                "process.xml",
                "shakespeare.xml",
                "simple2.xml",
                "simplequery.xml",
                "conf.xml",
                "ant-tasks.xml",
                "webdefault.xml",
                "detail_xml.xml",
                "append.xml",
                "append_attribute.xml",
                "append_child.xml",
                "conditional.xml",
                "insertafter.xml",
                "insertafter_big.xml",
                "insertbefore.xml",
                "remove.xml",
                "replace.xml",
                "update.xml",
                "variables.xml",
                "whitespace.xml",
                "address.xml",
                "address_big.xml",
                "items.xml",
                "PerformanceTest.xml",
                "mime-types.xml",
                "antlib.xml",
                "supdate.xml",
                "configuration.xml",
                "credits.xml",
                "devguide.xml",
                "documentation.xml",
                "donations.xml",
                "examples.xml",
                "facts.xml",
                "howtos.xml",
                "indexing.xml",
                "login.xml",
                "performance.xml",
                "quickstart.xml",
                "security.xml",
                "update_ext.xml",
                "updating.xml",
                "xquery.xml",
                "xupdate.xml",
                "disclaimer.xml",
                "data.xml",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "UnixShortcutSpec.xml",
                "shortcutSpec.xml",
                "ant-test.xml",
                "build-sign.xml",
                "examples-setup.xml",
                "SymbolTableSymbols.xml",
                "SystemCollection.xml",
                "",
                "sitemap.xmap",
                "collection.xconf",
                "mondial.xconf",
                "biblio.rdf",
                "admin.xml",
                "webdefaults.xml",
                "skinconf.xml",
                "web.xml",
                "jetty.xml",
                "REC-xml-20001006.xml",
                "main.xml",
                "LoadSQLStatement.xml",
                "applications.xml",
                "template.xml",
                "acknowledge.xml",
                "install.xml",
                "dodistinct.xsl",
                "dojoin.xsl",
                "getColumnNames.xsl",
                "getTableRowNode.xsl",
                "getTableRootNode.xsl",
                "OctopusDBVendors_2_PDF.xsl",
                "",
                "",
                "jobToDocBookXML.xsl",
                "OctopusDBVendors_2_HTML.xsl",
                "collection.xsl",
                "make-classpath.xsl",
                "BooksAutoMapTree.oli",
                "BooksDefinition.oli",
                "BooksSQLStatement.oli",
                "CounterColumns.oli",
                "DataCleaningExample.olj",
                "DataCleaningTreeLoader.oli",
                "ExampleCounterColumns.olj",
                "I18nLoadDefinition.oli",
                "I18nLoadExample.olj",
                "I18nWriteDefinition.oli",
                "I18nWriteExample.olj",
                "ImportDefinitionCsv.oli",
                "LoaderAutoMap.olj",
                "LoaderBinaryExample.olj",
                "LoaderBinaryTree.oli",
                "LoaderCsvExample.olj",
                "LoaderExample1.olj",
                "LoaderExample2.olj",
                "LoaderExample3.olj",
                "LoaderExample4.olj",
                "LoaderExampleP6spy.olj",
                "LoaderXMLExample.olj",
                "TOSBooksDefinition.oli",
                "",
                "",
                "OctopusDbVendors.xsx",
                "OctopusDbVendors.xsd",
                "loaderJob.xsd",
                "databaseConf.xsd",
                "access.xsd",
                "content.xsd",
                "dbfiler.xsd",
                "group.xsd",
                "manifest.xsd",
                "",
                "session.xsd",
                "symbols.xsd",
                "",
                "user_properties.xsd",
                "employees1.xml",
                "schema1.xml",
                "news.xml",
                "",
                "index.xml",
                "site-updating.xml",
                "doc-contributing.xml",
                "guide-internals.xml",
                "todo.xml",
                "compilation-unix.xml",
                "compilation-windows.xml",
                "installation-tomcat.xml",
                "upgrading-one-oh.xml",
                "upgrading-one-one.xml",
                "",
                "guide-administrator.xml",
                "guide-developer.xml",
                "guide-tools.xml",
                "guide-user.xml",
                "guide-xpath.xml",
                "contributing.xml",
                "license.xml",
                "mail.xml",
                "related.xml",
                "tabs.xml",
                "who.xml",
                "changes.xml",
                "client.xml",
                "deployment.xml",
                "design.xml",
                "xinclude.xml",
                "macbeth.xml",
                "hamlet.xml",
                "r_and_j.xml",
                "shakes.xsl",
                "",
                "xmlsource.xsl" };
            // The try block encloses the whole loop, so the first file that throws ends the run
            // and the rest of the list is skipped.
            for (int i = 0; i < files.length; i++) {
                String path = "d:/test/xml/" + files[i];
                System.out.println(path);
                // Each path is printed before it is opened, so the last printed path identifies
                // the file that failed.
                BaseStream base = FileFactory2.open(path, input);

                xp.parse(base, null);
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * input must be assigned before the scanner is built because the scanner receives this
     * half-initialised parser.
     */
    public XmlParser(FileOptions input) {
        this.input = input;
        builder = new DtdScanner(this);
    }

    /**
     * DtdReader.load always runs first, even on a cache hit; the cache is then checked by source
     * key, then by URL, and a hit returns the older entity and drops the new one. Example: a first
     * call with URL "a.dtd" whose source key is "k" stores the entry under both keys, and a second
     * call returns that stored entry.
     */
    public DtdEntity loadDocument(ErrorReporter oeh, String xmlDtdUrl, String xmlId)
            throws DtdParseException {
        ExternalEntity entry = DtdReader.load(oeh, xmlDtdUrl, xmlId,
                null, input);
        String key = entry.source.getKey();
        DtdEntity xe = (DtdEntity) nameCache.get(key);
        if (xe != null)
            return xe;
        if (xmlDtdUrl != null && xmlDtdUrl.length() > 0) {
            xe = (DtdEntity) nameCache.get(xmlDtdUrl);
            if (xe != null)
                return xe;
        }
        // The URL key is written only when non-empty, matching the lookup guard above.
        if (xmlDtdUrl != null && xmlDtdUrl.length() > 0)
            nameCache.put(xmlDtdUrl, entry);
        nameCache.put(key, entry);
        return entry;
    }

    /**
     * Lookup only; returns null when the key is absent and never loads anything.
     */
    public DtdEntity findCached(String xmlKey, int scope) {
        ObjectMap cache = (scope == 1) ? globalCache
                : localCache;
        DtdEntity xe = (DtdEntity) cache.get(xmlKey);
        return xe;
    }

    /**
     * The value is used only on the first call for a key in a scope; a later call with a different
     * value still gets the first TextEntity unchanged.
     */
    public DtdEntity getOrCreateEntry(String xmlKey, String value, int scope)
            throws DtdParseException {
        ObjectMap cache = (scope == 1) ? globalCache
                : localCache;
        DtdEntity xe = (DtdEntity) cache.get(xmlKey);
        if (xe == null) {
            xe = new TextEntity(value);
            cache.put(xmlKey, xe);
        }
        return xe;
    }

    /**
     * Loads only on a miss. The new entry is also registered in nameCache by URL and by source
     * key, so a later loadDocument for the same URL or source finds it.
     */
    public ExternalEntity loadCached(ErrorReporter oeh, String xmlKey,
            String xmlDtdUrl, String xmlId, int scope)
            throws DtdParseException {
        ObjectMap cache = (scope == 1) ? globalCache
                : localCache;
        ExternalEntity entry = (ExternalEntity) cache.get(xmlKey);
        if (entry == null) {
            entry = DtdReader.load(oeh, xmlDtdUrl, xmlId,
                    null, input);
            cache.put(xmlKey, entry);
            if (xmlDtdUrl != null && xmlDtdUrl.length() > 0)
                nameCache.put(xmlDtdUrl, entry);
            // xmlKey is reassigned only after the scoped cache has been written, so that cache
            // keeps the caller's key while nameCache gets the source key.
            xmlKey = entry.source.getKey();
            nameCache.put(xmlKey, entry);
        }
        return entry;
    }

    /**
     * Same miss-then-load pattern as loadCached, but passes baseId to the reader and leaves
     * nameCache untouched, so loadDocument cannot find entries loaded this way.
     */
    public ExternalEntity xmlLoadCallback_s(ErrorReporter oeh, String xmlKey,
            String xmlDtdUrl, String xmlId, String baseId,
            int scope) throws DtdParseException {
        ObjectMap cache = (scope == 1) ? globalCache
                : localCache;
        ExternalEntity entry = (ExternalEntity) cache.get(xmlKey);
        if (entry == null) {
            entry = DtdReader.load(oeh, xmlDtdUrl, xmlId,
                    baseId, input);
            cache.put(xmlKey, entry);
        }
        return entry;
    }

    /**
     * Clears every cache and pool so a parser instance can be reused; pendingEvents is reset only
     * when namespaces is true.
     */
    private void resetState() {
        nameCache.clear();
        globalCache.clear();
        localCache.clear();
        elementMap.clear();
        stringPool.clear();
        if (namespaces)
            pendingEvents.reset();
    }

    /**
     * resetState and checkNamespaces run first, so a flag error still leaves the caches cleared.
     * The inner finally emits its range even when the scanner throws, and the outer finally emits
     * its own range on every exit, after the inner one.
     */
    protected DtdGrammar parse(DbFile entryPath, BaseStream base)
            throws DtdParseException {
        try {
            resetState();

            checkNamespaces();

            try {
                result = new DtdGrammar(entryPath, base,
                        input, this.encoding);
                // result is assigned before the scanner starts so that initActions, if reached
                // during the run, sees the new grammar.
                builder.start(result);
            } finally {
                emitRange(512, 518);
            }

            // Reached only when the scanner returns normally; on failure the queued events are not
            // emitted.
            flushEvents();
            return result;
        } catch (DtdParseException spe) {
            // For the codes tested here the error is reported through emitError before being
            // rethrown; other codes are rethrown without reporting.
            if (spe.getCode() == "") {
                emitError(1024, 1026, spe
                        .getMessage(), spe);
            } else if (spe.getCode() == "5") {
                emitError(1024, 1026, spe
                        .getMessage(), spe);
            } else if (spe.getCode() == "3") {
                emitError(1024, 1026, spe
                        .getMessage(), spe);
            }

            // The original DtdParseException is rethrown as-is, so callers see its own code.
            throw spe;
        } catch (Exception e) {
            emitString(1024, 1026, e
                    .getMessage());
            // Any other exception is wrapped with code "3"; only its message is passed to the new
            // exception.
            throw new DtdParseException(2, "3", e
                    .getMessage());
        } finally {
            emitRange(512, 519);
        }
    }

    private void checkNamespaces() throws DtdParseException {
        // Either flag alone is accepted; only the combination of both false is rejected.
        if (!namespaces && !namespacePrefixes) {
            throw new DtdParseException(2, "3",
                    "'namespaces' and 'namespace prefixes' can not both be false");
        }
    }

    /**
     * Empty body; this and the emit methods below are hooks with no effect here.
     */
    public void emitChar(int type, int mark, char data)
            throws DtdParseException {
    }

    public void emitChars(int type, int mark, char[] data, int off,
            int len) throws DtdParseException {
    }

    public void emitRange(int type, int mark) throws DtdParseException {
    }

    public void emitString(int type, int mark, String data)
            throws DtdParseException {
    }

    /**
     * parse calls this with the caught exception before rethrowing it, so an override that throws
     * replaces the original error.
     */
    public void emitError(int type, int mark, String data,
            DtdParseException exception) throws DtdParseException {
    }

    public void emitPair(int type, int mark, String data1, String data2)
            throws DtdParseException {
    }

    public void emitTriple(int type, int mark, String data1, String data2, String data3)
            throws DtdParseException {
    }

    public void emitObject(int type, int mark, String namespaceURI,
            String localName, String name, Object atts)
            throws DtdParseException {
    }

    public void emitFull(int type, int mark, String data1, String data2,
            String data3, String data4, String data5)
            throws DtdParseException {
    }

    private void setNamespaces(boolean namespaces) {
        this.namespaces = namespaces;
    }

    /**
     * attv is either a Number or an Object[] whose first element is a Number; that value picks the
     * attribute kind. Example: attv = {10, ...} gives numAtts 10, so value is normalised and then
     * expanded before being stored.
     */
    protected void handleNode(ElementRule xe,
            NameToken attr, Object attv, int type, String value)
            throws DtdParseException {
        String nsU = "";
        String nsP = "";
        try {
            int numAtts;
            int offset = 0;
            if (attv instanceof Number) {
                numAtts = ((Number) attv).intValue();
            } else {
                numAtts = ((Number) ((Object[]) attv)[0]).intValue();
            }
            // A null value skips both normalisation and expansion and is stored as null.
            if (value != null) {
                // Character-reference normalisation runs only for kinds 9 and 10, and always
                // before the scanner's expansion.
                if (numAtts == 9 || numAtts == 10) {
                    value = CharRefUtil.normalize(value);
                }
                value = builder.expandValue(value);
            }
            // The event is emitted before the attribute is added, so an exception from emitFull,
            // including an ignored code "1" one, leaves the attribute off the element.
            emitFull(1280, 1281, xe.getName(), attr.name,
                    null, AttributeType.typeName(type), value);
            xe.addAttribute(new AttributeType(attr, numAtts, null, type, value));
        } catch (DtdParseException se) {
            // errors with code "1" are ignored
            if (se.getCode() != "1")
                throw se;
        }
    }

    /**
     * A duplicate id replaces the earlier rule.
     */
    void putElement(String xmlId, ElementRule e) {
        elementMap.put(xmlId, e);
    }

    /**
     * Returns null when no rule was stored for the id in the current run.
     */
    ElementRule getElement(String xmlId) {
        return (ElementRule) elementMap.get(xmlId);
    }

    protected void flushEvents() throws DtdParseException {
        // The count is taken once before the loop, and events are emitted in queue order, then
        // cleared so the next run starts empty.
        int n = pendingEvents.size();
        for (int i = 0; i < n; i++) {
            emitString(512, 517, pendingEvents.get(i));
        }
        pendingEvents.clear();
    }
}
