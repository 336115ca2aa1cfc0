/*
 * Turns each grammar reduction of a DTD and XML parser into a result value and side effects,
 * selected by the action number passed to performAction. Each case reads the values of the
 * right-hand-side symbols from the value stack at positions counted down from offset, where
 * offset-0 is the rightmost symbol. It may update shared state, and then returns a new ParseValue
 * tagged with the left-hand-side symbol number. The shared state lives in two places: the dtd
 * object, which holds the current element, the current declaration and lazily created lists, and
 * the parser. Within the parser, tagStack links start-tag reductions to end-tag reductions,
 * element rules registered by attribute-list cases are later found again by tag cases, and events
 * go out through fireEvent and emitRange. The parser field must therefore be set before the first
 * reduction, and start tags must be pushed before their end tags are popped.
 */
package com.valsalia.dtd;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectStack;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.parser.ParseValue;
import com.valsalia.parser.ParserHandle;

// Semantic actions of the generated parser: each case reduces one production
// and returns the resulting symbol with its value.
class DtdActions {

    /**
     * Receiver of every event and owner of the tag stack, namespace resolver, element-rule table
     * and builder; most cases dereference it, so it must not be null once parsing begins.
     */
    XmlParser parser;
    /**
     * Target for the list-building cases, which create dtd.names, dtd.values and dtd.elements on
     * first use, and for the single-slot fields currentElement and currentDecl, which later
     * reductions overwrite.
     */
    DtdGrammar dtd;

    /**
     * Called once per reduction with the matching stack window; stack_top.get(offset-k) yields the
     * ParseValue k slots below the top. The first constructor argument of the returned ParseValue
     * is the left-hand-side symbol number and the second is its semantic value, which may be null.
     * DtdParseException is thrown for a mismatched end tag and for an action number outside 0 to
     * 131.
     */
    public final ParseValue performAction(int cc_action_number, ParserHandle parser_handle, ObjectStack stack_top, int offset)
            throws DtdParseException {
        // Action numbers come from the generated parse table, so every case's stack offsets must
        // match the length and order of its production's right-hand side.
        switch (cc_action_number) {
        case 0:
            {
                Object result = null;
                // The start production carries forward the value one slot below the top;
                // doneParsing is called before returning, so no further reductions are expected
                // after this one.
                Object tail = ((ParseValue) stack_top.get(offset-1)).value;
                // The start symbol has been reduced: parsing is finished
                parser_handle.doneParsing();
                return new ParseValue(0, tail);
            }
        case 1:
            {
                Object result = null;
                ElementInfo decl = (ElementInfo) ((ParseValue) stack_top.get(offset-0)).value;
                // Overwrites any previous current element, so only the most recently reduced
                // element info stays reachable through dtd.
                dtd.currentElement = decl; 
                return new ParseValue(2, result);
            }
        case 2:
            {
                Object result = null;
                Object name = ((ParseValue) stack_top.get(offset-0)).value;
                // The list is created on the first name only; later names are appended in
                // reduction order and duplicates are kept, e.g. names a, b, a give [a, b, a].
                if (dtd.names == null) {
                    dtd.names = new ObjectArrayList();
                }
                dtd.names.add(name); 
                return new ParseValue(2, result);
            }
        case 3:
            {
                // Symbol 3 carries no value, so the null here is expected by whatever reduces it
                // next.
                return new ParseValue(3, null);
            }
        case 4:
            {
                return new ParseValue(3, null);
            }
        case 5:
            {
                Object result = null;
                ContentParticle extra = (ContentParticle) ((ParseValue) stack_top.get(offset-0)).value;
                return new ParseValue(4, result);
            }
        case 6:
            {
                Object result = null;
                Object name = ((ParseValue) stack_top.get(offset-0)).value;
                // Same lazy creation as dtd.names, but into dtd.values; an empty grammar run
                // leaves the field null rather than holding an empty list.
                if (dtd.values == null) {
                    dtd.values = new ObjectArrayList();
                }
                dtd.values.add(name);
                return new ParseValue(4, result);
            }
        case 7:
            {
                Object result = null;
                ElementDecl decl = (ElementDecl) ((ParseValue) stack_top.get(offset-0)).value;
                // As with currentElement, only the last declaration reduced is kept in
                // dtd.currentDecl.
                dtd.currentDecl = decl; 
                return new ParseValue(5, result);
            }
        case 8:
            {
                Object result = null;
                Object name = ((ParseValue) stack_top.get(offset-0)).value;
                // dtd.elements is created lazily on the first element and then grows in source
                // order.
                if (dtd.elements == null) {
                    dtd.elements = new ObjectArrayList();
                }
                dtd.elements.add(name);
                return new ParseValue(5, result);
            }
        case 9:
            {
                // Cases 9 to 14 reduce marker symbols 8 and 9, which carry no semantic value.
                return new ParseValue(8, null);
            }
        case 10:
            {
                return new ParseValue(8, null);
            }
        case 11:
            {
                return new ParseValue(8, null);
            }
        case 12:
            {
                return new ParseValue(9, null);
            }
        case 13:
            {
                return new ParseValue(9, null);
            }
        case 14:
            {
                return new ParseValue(9, null);
            }
        case 15:
            {
                Object result = null;
                // The tag sits one slot below the top because the closing token occupies offset-0.
                ElementInfo etag = (ElementInfo) ((ParseValue) stack_top.get(offset-1)).value;
                ElementInfo endTag=etag;
                // Both the 514 and 515 events are fired for the same tag back to back, and
                // tagStack is left untouched, so this tag needs no pop from case 20.
                parser.fireEvent(512, 514,etag.uri,etag.localName,etag.qName,etag.data);
               
                parser.fireEvent(512, 515,etag.uri,etag.localName,etag.qName);
                
                // Buffered events are flushed only in namespace mode, directly after the 515
                // event, so listeners see the pair before later input is reduced.
                if (parser.namespaces) {
                      parser.flushEvents();
                }
                return new ParseValue(7, endTag);
            }
        case 16:
            {
                Object result = null;
                ElementInfo tag = (ElementInfo) ((ParseValue) stack_top.get(offset-2)).value;
                // The attribute value at offset-1 replaces whatever tag.attributes held; it may be
                // a single object or an ObjectArrayList, depending on how cases 21 to 23
                // accumulated it.
                tag.attributes = ((ParseValue) stack_top.get(offset-1)).value;
                return new ParseValue(7, tag);
            }
        case 17:
            {
                Object result = null;
                // The tag is one slot below the top, under the closing token at offset-0; the same
                // object is both returned and pushed.
                ElementInfo tag = (ElementInfo) ((ParseValue) stack_top.get(offset-1)).value;
                ElementInfo startTag=tag;
                // The event is fired before the push, so listeners see the start before the stack
                // reflects the new nesting depth.
                parser.fireEvent(512, 514, tag.uri, tag.localName, tag.qName,tag.data);
                // Remember the open tag so that its end tag can be matched
                parser.tagStack.push(tag);

                return new ParseValue(14, startTag);
            }
        case 18:
            {
                Object result = null;
                // The tag name is the topmost symbol; the ElementInfo built from it becomes the
                // value that cases 16, 17 and 19 later read.
                NameToken tag_name = (NameToken) ((ParseValue) stack_top.get(offset-0)).value;
                if (parser.namespaces) {
                      parser.resolver.peek();
                }
                ElementInfo etag = new ElementInfo(tag_name);
                // A registered element rule takes precedence: when one exists, uri and localName
                // come from the rule and the qName is not split at all.
                ElementRule etd = parser.findElementRule(tag_name.name);
                if (etd != null) {
                    etag.rule = etd;
                    etag.uri = etd.uri;
                    etag.localName = etd.localName;
                } else if (parser.namespaces) {
                    // Example: qName "x:item" gives colon 1, so the prefix "x" is looked up and
                    // localName becomes "item"; qName "item" gives colon -1, so substring(0) keeps
                    // "item" whole.
                    int colon = etag.qName.indexOf(':');
                    if (colon >= 0) { // Prefixed QName
                        etag.uri = parser.resolver.lookupUri(etag.qName
                                .substring(0, colon));
                    } else {
                        // When there is no prefix, the uri is the default namespace, looked up
                        // under the empty prefix.
                        etag.uri = parser.resolver.lookupUri("");
                    }
                    // LocalName is after any prefix
                    etag.localName = etag.qName.substring(colon + 1);
                }
                return new ParseValue(13, etag);
            }
        case 19:
            {
                Object result = null;
                // The element info is three slots down, under the attribute name at offset-1 and
                // its literal value at offset-0.
                ElementInfo etag = (ElementInfo) ((ParseValue) stack_top.get(offset-2)).value;
                NameToken aname = (NameToken) ((ParseValue) stack_top.get(offset-1)).value;
                String aval = (String) ((ParseValue) stack_top.get(offset-0)).value;
                // Each attribute occurrence builds its own AttributeDef, so repeated attributes on
                // one tag produce separate definitions passed to addAttribute.
                AttributeDef edef = new AttributeDef(aname.name,
                                                parser.namespaces, parser.resolver);
                if (etag.rule == null) {
                    // No element rule: use the default attribute type
                    edef.type = AttributeType.of(3);
                 } else {
                    // The declared type is looked up by the attribute's name on the element rule;
                    // if the rule has no entry for it, code 3 is used, the same as when there is
                    // no rule.
                    TypeMatch match = etag.rule
                                                .findAttribute(edef.name);
                    if (match == null) {
                        edef.type = AttributeType.of(3);
                    } else {
                        // A fresh AttributeType is obtained from the matched type's code rather
                        // than sharing the object held by the rule.
                        edef.type = AttributeType
                                .of(((AttributeType) match.value()).code());
                    }
                }
                // The literal from the tag is stored in the defaultValue slot of the definition.
                edef.defaultValue = aval;
                etag.addAttribute(edef,false);
                return new ParseValue(13, etag);
            }
        case 20:
            {
                Object result = null;
                NameToken tag_name = (NameToken) ((ParseValue) stack_top.get(offset-1)).value;
                // Pop the matching start tag
                final ElementInfo etag = (ElementInfo) parser.tagStack.pop();
                // Names are compared as raw qNames, so prefixes must match exactly; for example
                // <a><b></a> pops b, finds "b" differs from "a", and throws "</a> does not close
                // <b>.".
                if (!etag.qName.equals(tag_name.name)) {
                    throw new DtdParseException(2,"3","</"+tag_name.name+"> does not close <"+etag.qName+">.");
                }
                // The end event reuses the uri and localName resolved when the start tag was
                // reduced in case 18, so the namespace is not resolved a second time here.
                parser.fireEvent(512, 515,etag.uri,etag.localName,etag.qName);
                
                if (parser.namespaces) {
                    parser.flushEvents();
                }
                return new ParseValue(15, result);
            }
        case 21:
            {
                // Symbol 16 starts as null, so a list with one item is carried as the bare item
                // and a list only appears once a second item arrives.
                return new ParseValue(16, null);
            }
        case 22:
            {
                Object result = null;
                Object tail = ((ParseValue) stack_top.get(offset-1)).value;
                String last = (String) ((ParseValue) stack_top.get(offset-0)).value;
                // Example: the first item "a" gives tail "a"; the second item "b" wraps this into
                // the list [a, b]; a third item "c" appends to the same list, giving [a, b, c].
                if (tail == null) {
                    tail = last;
                } else {
                    ObjectArrayList all;
                    if (tail instanceof ObjectArrayList) {
                        all = (ObjectArrayList) tail;
                    } else {
                        all = new ObjectArrayList();
                        all.add(tail);
                        tail = all;
                    }
                    all.add((Object) last);// Append the last
                }
                return new ParseValue(16, tail);
            }
        case 23:
            {
                Object result = null;
                Object left = ((ParseValue) stack_top.get(offset-1)).value;
                Object right = ((ParseValue) stack_top.get(offset-0)).value;
                // Same accumulation as case 22, but the right-hand value may be any object rather
                // than only a String.
                if (left == null) {
                    left = right;
                } else {
                    ObjectArrayList all;
                    if (left instanceof ObjectArrayList) {
                        all = (ObjectArrayList) left;
                    } else {
                        all = new ObjectArrayList();
                        all.add(left);
                        left = all;
                    }
                    all.add(right);
                }
                return new ParseValue(16, left);
            }
        case 24:
            {
                Object result = null;
                ElementInfo tag = (ElementInfo) ((ParseValue) stack_top.get(offset-0)).value;
                // Cases 24 to 28 pass their single child's value straight through as symbol 50, so
                // symbol 50 can hold an ElementInfo, DoctypeName, ExternalId, GeneralEntity or
                // other object.
                return new ParseValue(50, tag);
            }
        case 25:
            {
                Object result = null;
                Object el = ((ParseValue) stack_top.get(offset-0)).value;
                return new ParseValue(50, el);
            }
        case 26:
            {
                Object result = null;
                DoctypeName docName = (DoctypeName) ((ParseValue) stack_top.get(offset-0)).value;
                return new ParseValue(50, docName);
            }
        case 27:
            {
                Object result = null;
                ExternalId dtdDocument = (ExternalId) ((ParseValue) stack_top.get(offset-0)).value;
                return new ParseValue(50, dtdDocument);
            }
        case 28:
            {
                Object result = null;
                GeneralEntity entDef = (GeneralEntity) ((ParseValue) stack_top.get(offset-0)).value;
                return new ParseValue(50, entDef);
            }
        case 29:
            {
                Object result = null;
                String docName = (String) ((ParseValue) stack_top.get(offset-0)).value;
                // The raw name is wrapped for the returned value, while the event receives the
                // plain String.
                DoctypeName docNameValue = new DoctypeName(docName);
                parser.fireEvent(512, 513, docName);
                // emitRange is called after the 513 event, so the range follows the name event in
                // the output order.
                parser.emitRange(256,
                                                259);
                return new ParseValue(35, docNameValue);
            }
        case 30:
            {
                Object result = null;
                String keyword = (String) ((ParseValue) stack_top.get(offset-0)).value;
                // Symbol 10 may hold a String keyword, an ExternalId or a GeneralEntity; consumers
                // must check the type.
                return new ParseValue(10, keyword);
            }
        case 31:
            {
                Object result = null;
                ExternalId extId = (ExternalId) ((ParseValue) stack_top.get(offset-0)).value;
                return new ParseValue(10, extId);
            }
        case 32:
            {
                Object result = null;
                GeneralEntity entDef = (GeneralEntity) ((ParseValue) stack_top.get(offset-0)).value;
                return new ParseValue(10, entDef);
            }
        case 33:
            {
                Object result = null;
                // The system identifier sits two slots down and the public literal one slot down,
                // so in this production the system part is written first.
                String systemId = (String) ((ParseValue) stack_top.get(offset-2)).value;
                StringBuffer publicIdLiteral = (StringBuffer) ((ParseValue) stack_top.get(offset-1)).value;
                // The literal is null when case 35 produced no characters, and it is then passed
                // on as a null public identifier rather than as an empty string.
                String publicId = publicIdLiteral == null ? null : publicIdLiteral.toString();
                ExternalId extId = new ExternalId(systemId, publicId);
                // The 521 event carries the same two strings as the ExternalId it accompanies.
                parser.fireEvent(512, 521,systemId,publicId);
                return new ParseValue(32, extId);
            }
        case 34:
            {
                Object result = null;
                String name = (String) ((ParseValue) stack_top.get(offset-0)).value;
                // The entity object is returned while a 257 event in group 256 reports the name at
                // once.
                GeneralEntity entDef = new GeneralEntity(name);
                parser.fireEvent(256, 257,name);
                return new ParseValue(34, entDef);
            }
        case 35:
            {
                // Symbol 33 begins as null, and the buffer is created only when the first piece of
                // text arrives in case 36 or 37.
                return new ParseValue(33, null);
            }
        case 36:
            {
                Object result = null;
                StringBuffer chars = (StringBuffer) ((ParseValue) stack_top.get(offset-1)).value;
                String entityValue = (String) ((ParseValue) stack_top.get(offset-0)).value;
                // Example: null plus "ab" creates a buffer holding "ab", and a later "c" appends
                // to the same buffer, giving "abc".
                if (chars == null) {
                    chars = new StringBuffer();
                }
                chars.append(entityValue);
                return new ParseValue(33, chars);
            }
        case 37:
            {
                Object result = null;
                StringBuffer chars = (StringBuffer) ((ParseValue) stack_top.get(offset-1)).value;
                String charEntityValue = (String) ((ParseValue) stack_top.get(offset-0)).value;
                // Handles character-reference text exactly like case 36, so both kinds of piece
                // end up in one buffer in source order.
                if (chars == null) {
                    chars = new StringBuffer();
                }
                chars.append(charEntityValue);
                return new ParseValue(33, chars);
            }
        case 38:
            {
                return new ParseValue(1, null);
            }
        case 39:
            {
                return new ParseValue(1, null);
            }
        case 40:
            {
                Object result = null;
                NameToken elementName = (NameToken) ((ParseValue) stack_top.get(offset-1)).value;
                // The declaration created here may later be completed in place by case 41, which
                // reads it back from offset-4 and fills in its content model and attributes.
                final ElementDecl decl = new ElementDecl();
                decl.name = elementName.name;
                result = decl;
                // The two null arguments stand for the absent external identifiers of this form;
                // cases 116 and 117 fire the same 262 event.
                parser.fireEvent(256, 262, elementName.name,null,null);
                
                parser.emitRange(256, 263);
                return new ParseValue(6, decl);
            }
        case 41:
            {
                Object result = null;
                // The same ElementDecl object created earlier is mutated here, not copied, so
                // every holder of that reference sees the added content model and attributes.
                final ElementDecl decl = (ElementDecl) ((ParseValue) stack_top.get(offset-4)).value;
                final ContentParticle content = (ContentParticle) ((ParseValue) stack_top .get(offset-2)).value;
                final ObjectArrayList atts = (ObjectArrayList) ((ParseValue) stack_top .get(offset-1)).value;
                decl.contentModel = content;
                decl.attributes = atts; // NB: May be null
                result = decl;

                // Unlike cases 40 and 42, no 262 event is fired here, only the closing range.
                parser.emitRange(256, 263);
                return new ParseValue(6, decl);
            }
        case 42:
            {
                Object result = null;
                // The name is four slots down and the attribute list two slots down; the symbols
                // at offset-3, offset-1 and offset-0 are not read.
                final NameToken elementName = (NameToken) ((ParseValue) stack_top.get(offset-4)).value;
                final ObjectArrayList atts = (ObjectArrayList) ((ParseValue) stack_top.get(offset-2)).value;
                final ElementDecl decl = new ElementDecl();
                decl.name = elementName.name;
                decl.attributes = atts; // NB: May be null
                result = decl;
                parser.fireEvent(256, 262, elementName.name,null,null);
                
                parser.emitRange(256,263);
                return new ParseValue(6, decl);
            }
        case 43:
            {
                Object result = null;
                NameToken elementName = (NameToken) ((ParseValue) stack_top.get(offset-1)).value;
                // dtdFile is the two-element array from case 104 or 105, so index 0 may be null
                // when case 104 produced it.
                String[] dtdFile = (String[]) (String[]) ((ParseValue) stack_top.get(offset-0)).value;
                final ElementDecl decl = new ElementDecl();
                decl.name = elementName.name;
                decl.externalIds = dtdFile;
                result = decl;
                // The builder is handed both identifiers under the label "[dtd]"; this form
                // returns symbol 12 rather than symbol 6 like cases 40 to 42.
                parser.builder.declare(20,"[dtd]",dtdFile[0],dtdFile[1],false);
                return new ParseValue(12, decl);
            }
        case 44:
            {
                Object result = null;
                NameToken elementName = (NameToken) ((ParseValue) stack_top.get(offset-4)).value;
                // The external-id array is three slots down and the attribute list one slot down,
                // under the closing token.
                final String[] dtdFile = (String[]) (String[]) ((ParseValue) stack_top.get(offset-3)).value;
                final ObjectArrayList atts = (ObjectArrayList) ((ParseValue) stack_top.get(offset-1)).value;
                final ElementDecl decl = new ElementDecl();
                decl.name = elementName.name;
                decl.externalIds = dtdFile;
                decl.attributes = atts; // NB: May be null
                result = decl;
                parser.builder.declare(20,"[dtd]",dtdFile[0],dtdFile[1],false);
                return new ParseValue(12, decl);
            }
        case 45:
            {
                // Symbol 17 starts as null, so an empty list is carried as null and
                // decl.attributes in cases 41, 42 and 44 may be null.
                return new ParseValue(17, null);
            }
        case 46:
            {
                Object result = null;
                ObjectArrayList alist = (ObjectArrayList) ((ParseValue) stack_top.get(offset-1)).value;
                Object adef = ((ParseValue) stack_top.get(offset-0)).value;
                // The list is created on the first item and then appended to in place; cases 47
                // and 48 repeat this logic for other item kinds.
                if (alist == null) {
                    alist = new ObjectArrayList();
                }
                alist.add(adef);
                return new ParseValue(17, alist);
            }
        case 47:
            {
                Object result = null;
                ObjectArrayList alist = (ObjectArrayList) ((ParseValue) stack_top.get(offset-1)).value;
                Object aval = ((ParseValue) stack_top.get(offset-0)).value;
                if (alist == null) {
                    alist = new ObjectArrayList();
                }
                alist.add(aval);
                return new ParseValue(17, alist);
            }
        case 48:
            {
                Object result = null;
                ObjectArrayList alist = (ObjectArrayList) ((ParseValue) stack_top.get(offset-1)).value;
                Object aval = ((ParseValue) stack_top.get(offset-0)).value;
                if (alist == null) {
                    alist = new ObjectArrayList();
                }
                alist.add(aval);
                return new ParseValue(17, alist);
            }
        case 49:
            {
                // Cases 49 to 57 reduce symbols 52 and 18; only cases 56 and 57 carry a value
                // forward.
                return new ParseValue(52, null);
            }
        case 50:
            {
                return new ParseValue(52, null);
            }
        case 51:
            {
                return new ParseValue(52, null);
            }
        case 52:
            {
                return new ParseValue(18, null);
            }
        case 53:
            {
                return new ParseValue(18, null);
            }
        case 54:
            {
                return new ParseValue(18, null);
            }
        case 55:
            {
                return new ParseValue(18, null);
            }
        case 56:
            {
                Object result = null;
                ExternalId attDef = (ExternalId) ((ParseValue) stack_top.get(offset-0)).value;
                return new ParseValue(18, attDef);
            }
        case 57:
            {
                Object result = null;
                GeneralEntity attDef = (GeneralEntity) ((ParseValue) stack_top.get(offset-0)).value;
                return new ParseValue(18, attDef);
            }
        case 58:
            {
                Object result = null;
                NotationRef notationRef = (NotationRef) ((ParseValue) stack_top.get(offset-0)).value;
                return new ParseValue(19, notationRef);
            }
        case 59:
            {
                Object result = null;
                String gen = (String) ((ParseValue) stack_top.get(offset-0)).value;
                return new ParseValue(19, gen);
            }
        case 60:
            {
                Object result = null;
                String notation = (String) ((ParseValue) stack_top.get(offset-0)).value;
                // Cases 60 and 61 build identical NotationRef wrappers from different productions
                // of symbol 28.
                NotationRef nref = new NotationRef(notation);
                return new ParseValue(28, nref);
            }
        case 61:
            {
                Object result = null;
                String notation = (String) ((ParseValue) stack_top.get(offset-0)).value;
                NotationRef nref = new NotationRef(notation);
                return new ParseValue(28, nref);
            }
        case 62:
            {
                Object result = null;
                NameToken notation = (NameToken) ((ParseValue) stack_top.get(offset-2)).value;
                // The id value may be a bare object or an ObjectArrayList built by cases 22 and
                // 23, and StringUtil.join receives it as it is, with '|' as the separator.
                Object id = ((ParseValue) stack_top.get(offset-1)).value;
                parser.fireEvent(1280, 1282,notation.name,StringUtil.join( id,'|'));
                return new ParseValue(20, result);
            }
        case 63:
            {
                Object result = null;
                // Cases 63 and 64 return the keyword as a literal string, while cases 65 and 66
                // pass through the child's value, so symbol 39 may hold a String, a list or an
                // array.
                result = "EMPTY";
                return new ParseValue(39, result);
            }
        case 64:
            {
                Object result = null;
                result = "ANY";
                return new ParseValue(39, result);
            }
        case 65:
            {
                Object result = null;
                Object value = ((ParseValue) stack_top.get(offset-0)).value;
                return new ParseValue(39, value);
            }
        case 66:
            {
                Object result = null;
                Object spec = ((ParseValue) stack_top.get(offset-0)).value;
                return new ParseValue(39, spec);
            }
        case 67:
            {
                Object result = null;
                result = "(#PCDATA)";
                // Cases 67 to 69 encode mixed content as text; case 68 adds the trailing "*".
                return new ParseValue(40, result);
            }
        case 68:
            {
                Object result = null;
                result = "(#PCDATA)*";
                return new ParseValue(40, result);
            }
        case 69:
            {
                Object result = null;
                // The name list sits two slots down, under the closing tokens; the text between
                // the bars comes from ObjectArrayList.toString.
                ObjectArrayList entities = (ObjectArrayList) ((ParseValue) stack_top.get(offset-2)).value;
                String choice = "(#PCDATA|"+ entities.toString()+ ")*";
                result = choice;
                return new ParseValue(40, result);
            }
        case 70:
            {
                Object result = null;
                Object name = ((ParseValue) stack_top.get(offset-0)).value;
                return new ParseValue(43, name);
            }
        case 71:
            {
                Object result = null;
                Object name = ((ParseValue) stack_top.get(offset-1)).value;
                Object modifier = ((ParseValue) stack_top.get(offset-0)).value;
                // A particle with a modifier becomes a two-element array of name and modifier,
                // while case 70 passes the bare name, so consumers must handle both shapes.
                Object[] combo = { name, modifier };
                return new ParseValue(43, combo);
            }
        case 72:
            {
                Object result = null;
                // Cases 72 to 74 produce the occurrence indicator as a one-character string, which
                // is paired with its particle in case 71 or 82.
                result = "?"; // Optional
                return new ParseValue(41, result);
            }
        case 73:
            {
                Object result = null;
                result = "*"; // Zero or more
                return new ParseValue(41, result);
            }
        case 74:
            {
                Object result = null;
                result = "+"; // One or more
                return new ParseValue(41, result);
            }
        case 75:
            {
                Object result = null;
                // Cases 75 and 76 pass a sequence list or a choice list through unchanged as
                // symbol 42.
                ObjectArrayList elements = (ObjectArrayList) ((ParseValue) stack_top.get(offset-0)).value;
                return new ParseValue(42, elements);
            }
        case 76:
            {
                Object result = null;
                ObjectArrayList elements = (ObjectArrayList) ((ParseValue) stack_top.get(offset-0)).value;
                return new ParseValue(42, elements);
            }
        case 77:
            {
                Object result = null;
                Object first = ((ParseValue) stack_top.get(offset-0)).value;
                // A new list with initial capacity 10 is started from the first item; case 78 then
                // grows this same list.
                ObjectArrayList entities = new ObjectArrayList(10);
                entities.add(first);
                return new ParseValue(46, entities);
            }
        case 78:
            {
                Object result = null;
                // The list is at offset-2 and the new item at offset-0, with the separator between
                // them skipped; the list is appended to in place and returned.
                ObjectArrayList entities = (ObjectArrayList) ((ParseValue) stack_top .get(offset-2)).value;
                Object cp = ((ParseValue) stack_top.get(offset-0)).value;
                ObjectArrayList ilist = entities;
                ilist.add(cp);
                return new ParseValue(46, ilist);
            }
        case 79:
            {
               Object result = null;
               Object first = ((ParseValue) stack_top.get(offset-2)).value;
               Object value = ((ParseValue) stack_top.get(offset-0)).value;
               // A two-item list is started here because this production already holds both the
               // first and the second item, e.g. a and b give [a, b].
               ObjectArrayList entities = new ObjectArrayList(10);
               entities.add(first);
               entities.add(value);
               return new ParseValue(47, entities);
            }
        case 80:
            {
                Object result = null;
                final ObjectArrayList entities = (ObjectArrayList) ((ParseValue) stack_top .get(offset-2)).value;
                final Object value = ((ParseValue) stack_top.get(offset-0)).value;
                // Appends in place like case 78, so one list object collects all the items of the
                // group.
                ObjectArrayList ilist = entities;
                ilist.add(value);
                return new ParseValue(47, ilist);
            }
        case 81:
            {
                Object result = null;
                Object name = ((ParseValue) stack_top.get(offset-0)).value;
                return new ParseValue(45, name);
            }
        case 82:
            {
                Object result = null;
                Object name = ((ParseValue) stack_top.get(offset-1)).value;
                Object modifier = ((ParseValue) stack_top.get(offset-0)).value;
                Object[] combo = { name, modifier };
                // Same name-and-modifier pairing as case 71, but for symbol 45.
                return new ParseValue(45, combo);
            }
        case 83:
            {
                Object result = null;
                NameToken token = (NameToken) ((ParseValue) stack_top.get(offset-0)).value;
                // Symbol 44 may be a single NameToken or a nested sequence or choice list from the
                // cases above.
                return new ParseValue(44, token);
            }
        case 84:
            {
                Object result = null;
                ObjectArrayList sequence = (ObjectArrayList) ((ParseValue) stack_top.get(offset-0)).value;
                return new ParseValue(44, sequence);
            }
        case 85:
            {
                Object result = null;
                ObjectArrayList choice = (ObjectArrayList) ((ParseValue) stack_top.get(offset-0)).value;
                return new ParseValue(44, choice);
            }
        case 86:
            {
                Object result = null;
                // Cases 86 and 87 return the list found one slot below the top, dropping the
                // closing token at offset-0.
                ObjectArrayList declarations = (ObjectArrayList) ((ParseValue) stack_top.get(offset-1)).value;
                return new ParseValue(49, declarations);
            }
        case 87:
            {
                Object result = null;
                ObjectArrayList tail = (ObjectArrayList) ((ParseValue) stack_top.get(offset-1)).value;
                return new ParseValue(48, tail);
            }
        case 88:
            {
                Object result = null;
                final ElementRule decl = (ElementRule) ((ParseValue) stack_top.get(offset-2)).value;
                return new ParseValue(21, result);
            }
        case 89:
            {
                Object result = null;
                NameToken elementName = (NameToken) ((ParseValue) stack_top.get(offset-0)).value;
                // An existing rule is reused, so several attribute-list declarations for one
                // element accumulate on the same ElementRule, which case 18 later finds by name.
                ElementRule decl = parser.findElementRule(elementName.name);
                if (decl == null) {
                    decl = new ElementRule(elementName.name);
                }
                // The rule is stored again even when it was found, under decl.getName() rather
                // than under the token's text.
                parser.putElementRule(decl.getName(), decl);
                return new ParseValue(38, decl);
            }
        case 90:
            {
                Object result = null;
                ElementRule rule = (ElementRule) ((ParseValue) stack_top.get(offset-3)).value;
                NameToken name = (NameToken) ((ParseValue) stack_top.get(offset-2)).value;
                Object content = ((ParseValue) stack_top.get(offset-1)).value;
                // Cases 90 to 93 differ only in the integer mode passed and whether a value string
                // accompanies it; cases 90 and 91 pass null.
                parser.declareAttribute(rule,name,content,2,null);                        
                return new ParseValue(38, rule);
            }
        case 91:
            {
                Object result = null;
                ElementRule rule = (ElementRule) ((ParseValue) stack_top.get(offset-3)).value;
                NameToken name = (NameToken) ((ParseValue) stack_top.get(offset-2)).value;
                Object content = ((ParseValue) stack_top.get(offset-1)).value;
                parser.declareAttribute(rule,name,content,1,null);                        
                return new ParseValue(38, rule);
            }
        case 92:
            {
                Object result = null;
                ElementRule rule = (ElementRule) ((ParseValue) stack_top.get(offset-4)).value;
                NameToken name = (NameToken) ((ParseValue) stack_top.get(offset-3)).value;
                Object content = ((ParseValue) stack_top.get(offset-2)).value;
                // In this form the literal is at offset-0 and the content at offset-2, because an
                // extra token sits at offset-1 between them.
                String attValue = (String) ((ParseValue) stack_top.get(offset-0)).value;
                parser.declareAttribute(rule,name,content,3,attValue);                        
                return new ParseValue(38, rule);
            }
        case 93:
            {
                Object result = null;
                ElementRule rule = (ElementRule) ((ParseValue) stack_top.get(offset-3)).value;
                NameToken name = (NameToken) ((ParseValue) stack_top.get(offset-2)).value;
                Object content = ((ParseValue) stack_top.get(offset-1)).value;
                String value = (String) ((ParseValue) stack_top.get(offset-0)).value;
                parser.declareAttribute(rule,name,content,0,value);                        
                return new ParseValue(38, rule);
            }
        case 94:
            {
                return new ParseValue(22, null);
            }
        case 95:
            {
                Object result = null;
                String name = (String) ((ParseValue) stack_top.get(offset-1)).value;
                String value = (String) ((ParseValue) stack_top.get(offset-0)).value;
                // The entry is stored before the event is fired; kind 1 here pairs with the
                // "%"-less event name, while case 98 uses kind 2.
                parser.getOrCreateEntry(name, value, 1);
                parser.fireEvent(1280, 1284, name,value);
                return new ParseValue(24, result);
            }
        case 96:
            {
                Object result = null;
                String name = (String) ((ParseValue) stack_top.get(offset-1)).value;
                String[] value = (String[]) (String[]) ((ParseValue) stack_top.get(offset-0)).value;
                // value[0] and value[1] come from the two-element identifier array of case 104 or
                // 105; the builder's errorReporter is cast to EntityContext, which must hold for
                // the call to proceed.
                parser.declareExternalEntity((EntityContext) parser.builder.errorReporter,name,value[0], value[1],1);
                return new ParseValue(24, result);
            }
        case 97:
            {
                Object result = null;
                String name = (String) ((ParseValue) stack_top.get(offset-3)).value;
                String[] value = (String[]) (String[]) ((ParseValue) stack_top.get(offset-2)).value;
                String notation = (String) ((ParseValue) stack_top.get(offset-0)).value;
                // The name is three slots down and the notation name is the topmost symbol; the
                // declaration is made before the 770 event is fired.
                parser.declareUnparsedEntity((EntityContext) parser.builder.errorReporter,name,value[0], value[1], notation, 1);
                parser.fireEvent(768, 770,name, value[0],value[1],notation);
                return new ParseValue(24, result);
            }
        case 98:
            {
                Object result = null;
                String name = (String) ((ParseValue) stack_top.get(offset-1)).value;
                String value = (String) ((ParseValue) stack_top.get(offset-0)).value;
                parser.getOrCreateEntry(name, value, 2);
                // The event name is prefixed with "%", e.g. entity "x" is reported as "%x", while
                // getOrCreateEntry receives the bare name with kind 2.
                parser.fireEvent(1280, 1284,"%"+name,value);
                return new ParseValue(24, result);
            }
        case 99:
            {
                Object result = null;
                String name = (String) ((ParseValue) stack_top.get(offset-1)).value;
                String[] value = (String[]) (String[]) ((ParseValue) stack_top.get(offset-0)).value;
                // Mirrors case 96 with kind 2, the same kind that case 98 uses.
                parser.declareExternalEntity((EntityContext) parser.builder.errorReporter,name,value[0],value[1], 2);
                return new ParseValue(24, result);
            }
        case 100:
            {
                Object result = null;
                AttrDefault adef = (AttrDefault) ((ParseValue) stack_top.get(offset-0)).value;
                return new ParseValue(29, adef);
            }
        case 101:
            {
                Object result = null;
                String aval = (String) ((ParseValue) stack_top.get(offset-0)).value;
                // A plain literal is wrapped in LiteralValue, while cases 102 and 103 wrap names
                // in AttrDefault, so symbol 29 holds either type.
                LiteralValue lit = new LiteralValue(aval);
                return new ParseValue(29, lit);
            }
        case 102:
            {
                Object result = null;
                String name = (String) ((ParseValue) stack_top.get(offset-0)).value;
                AttrDefault attr = new AttrDefault(name);
                return new ParseValue(30, attr);
            }
        case 103:
            {
                Object result = null;
                String name = (String) ((ParseValue) stack_top.get(offset-0)).value;
                AttrDefault attr = new AttrDefault(name);
                return new ParseValue(30, attr);
            }
        case 104:
            {
                 Object result = null;
                String caLit = (String) ((ParseValue) stack_top.get(offset-0)).value;
                // Index 0 stays null and only the single literal is resolved into index 1; cases
                // 43, 44, 96, 97, 99, 106 and 117 read both slots.
                String[] literals = { null, CharRefUtil.resolve(caLit) };
                return new ParseValue(11, literals);
            }
        case 105:
            {
                Object result = null;
                String caLit = (String) ((ParseValue) stack_top.get(offset-1)).value;
                String caLit2 = (String) ((ParseValue) stack_top.get(offset-0)).value;
                // With two literals, each is resolved independently and keeps its source order in
                // slots 0 and 1.
                String[] literals = { CharRefUtil.resolve(caLit),
                                                CharRefUtil.resolve(caLit2) };
                return new ParseValue(11, literals);
            }
        case 106:
            {
                Object result = null;
                String name = (String) ((ParseValue) stack_top.get(offset-2)).value;
                String[] value = (String[]) (String[]) ((ParseValue) stack_top.get(offset-1)).value;
                // Fires 769 with both slots of the array, the first of which may be null.
                parser.fireEvent(768,769,name,value[0],value[1]);
                return new ParseValue(23, result);
            }
        case 107:
            {
                Object result = null;
                String name = (String) ((ParseValue) stack_top.get(offset-3)).value;
                String value = (String) ((ParseValue) stack_top.get(offset-1)).value;
                // The value sits two slots above the name with one token between them; only the
                // single resolved value is sent, with null in the second slot.
                parser.fireEvent(768,769,name,CharRefUtil.resolve(value),null);
                return new ParseValue(23, result);
            }
        case 108:
            {
                // Cases 108 to 115 reduce symbols that carry no value.
                return new ParseValue(25, null);
            }
        case 109:
            {
                return new ParseValue(25, null);
            }
        case 110:
            {
                return new ParseValue(26, null);
            }
        case 111:
            {
                return new ParseValue(27, null);
            }
        case 112:
            {
                return new ParseValue(36, null);
            }
        case 113:
            {
                return new ParseValue(36, null);
            }
        case 114:
            {
                return new ParseValue(31, null);
            }
        case 115:
            {
                return new ParseValue(31, null);
            }
        case 116:
            {
                Object result = null;
                NameToken refName = (NameToken) ((ParseValue) stack_top.get(offset-1)).value;
                // With no external identifiers, both id arguments are null; case 117 passes the
                // two array slots instead.
                parser.fireEvent(256, 262, refName.name, null, null);
                return new ParseValue(51, result);
            }
        case 117:
            {
                Object result = null;
                final NameToken nameToken = (NameToken) ((ParseValue) stack_top.get(offset-2)).value;
                final String[] externalIds = (String[]) (String[]) ((ParseValue) stack_top.get(offset-1)).value;
                parser.fireEvent(256,262,nameToken.name,externalIds[0],externalIds[1]);
                return new ParseValue(51, result);
            }
        case 118:
            {
                Object result = null;
                // Cases 118 to 125 yield the boxed integers 3 to 10 through
                // SqlValueConverter.boxInt, while cases 126 and 127 yield arrays, so consumers of
                // symbol 53 must tell the two shapes apart by type.
                result = SqlValueConverter.boxInt(3);
                return new ParseValue(53, result);
            }
        case 119:
            {
                Object result = null;
                result = SqlValueConverter.boxInt(4);
                return new ParseValue(53, result);
            }
        case 120:
            {
                Object result = null;
                result = SqlValueConverter.boxInt(5);
                return new ParseValue(53, result);
            }
        case 121:
            {
                Object result = null;
                result = SqlValueConverter.boxInt(6);
                return new ParseValue(53, result);
            }
        case 122:
            {
                Object result = null;
                result = SqlValueConverter.boxInt(7);
                return new ParseValue(53, result);
            }
        case 123:
            {
                Object result = null;
                result = SqlValueConverter.boxInt(8);
                return new ParseValue(53, result);
            }
        case 124:
            {
                Object result = null;
                result = SqlValueConverter.boxInt(9);
                return new ParseValue(53, result);
            }
        case 125:
            {
                Object result = null;
                result = SqlValueConverter.boxInt(10);
                return new ParseValue(53, result);
            }
        case 126:
            {
                Object result = null;
                ObjectArrayList lit = (ObjectArrayList) ((ParseValue) stack_top.get(offset-1)).value;
                ObjectArrayList commentData = lit;
                // The text list sits one slot down under the closing token; the result is a
                // two-element array tagged with boxed 1, which case 127 mirrors with boxed 2.
                Object[] commentParts = { SqlValueConverter.boxInt(1),
                                               commentData };
                return new ParseValue(53, commentParts);
            }
        case 127:
            {
                Object result = null;
                ObjectArrayList lit = (ObjectArrayList) ((ParseValue) stack_top.get(offset-1)).value;
                ObjectArrayList piData = lit;
                Object[] piParts = { SqlValueConverter.boxInt(2), piData };
                return new ParseValue(53, piParts);
            }
        case 128:
            {
                Object result = null;
                // A new list is started for each first string, and case 129 grows it in place.
                String first = (String) ((ParseValue) stack_top.get(offset-0)).value;
                ObjectArrayList compositeList = new ObjectArrayList();
                // the composite value is just a list of the Strings 
                compositeList.add((Object) first);
                return new ParseValue(54, compositeList);
            }
        case 129:
            {
                Object result = null;
                ObjectArrayList compositeList = (ObjectArrayList) ((ParseValue) stack_top
                                .get(offset-2)).value;
                // The list is at offset-2 because a separator token sits at offset-1, e.g. "a"
                // then "b" gives [a, b].
                String more = (String) ((ParseValue) stack_top.get(offset-0)).value;
                compositeList.add((Object) more);
                return new ParseValue(54, compositeList);
            }
        case 130:
            {
                Object result = null;
                // Cases 130 and 131 build a NameToken list the same way cases 128 and 129 build a
                // String list.
                NameToken first = (NameToken) ((ParseValue) stack_top.get(offset-0)).value;
                ObjectArrayList compositeList = new ObjectArrayList();
                compositeList.add(first);
                return new ParseValue(55, compositeList);
            }
        case 131:
            {
                Object result = null;
                ObjectArrayList compositeList = (ObjectArrayList) ((ParseValue) stack_top.get(offset-2)).value;
                // The NameToken is appended in place to the list at offset-2, skipping the
                // separator at offset-1.
                NameToken more = (NameToken) ((ParseValue) stack_top.get(offset-0)).value;
                compositeList.add(more);
                return new ParseValue(55, compositeList);
            }
        default:
            // Reached only when the parse table yields a number outside 0 to 131; the exception
            // then stops the reduction.
            throw new DtdParseException("Invalid action number found in internal parse table" );
        }
    }
}
