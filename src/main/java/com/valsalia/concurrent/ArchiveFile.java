/*
 * Presents the contents of a zip, gzip, tar or bzip2 archive as named entries that can be opened
 * as files. open and openStream pick the format from base flags, the file name and the stream
 * class, and fill the inherited names list and entryMap. Zip streams and tar archives have every
 * entry copied into a temporary file up front, while a zip on disk and a single-file gzip or bzip2
 * are copied only when openEntry asks. openEntry, resolvePath, listEntries and updateArchive reach
 * the archive through FileCache.open on the base and hand it back with FileCache.flushFile; all
 * but listEntries lock the cache meanwhile. updateArchive rewrites only zip archives opened as a
 * ZipFile, and setMode applies the same transition table as LockedFile.checkLock.
 */
package com.valsalia.concurrent;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectHashTable;
import com.valsalia.global.SQLState;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The container file with zip, gzip, tar or bzip2 format.
 */
public class ArchiveFile extends BaseFile
{
    // 1: zip, 2: gzip, 4: tar, 8: bzip2
    private int kind;
    /**
     * Holds the ZipFile for a zip opened from disk; otherwise it holds the stream entries are read
     * from: the ZipInputStream, the gzip or bzip2 stream of a single-file archive, or the tar
     * stream returned by openTarStream.
     */
    Object source;

    /**
     * Starts at 6; setMode maps a requested mode to the value handed to applyMode, which stores
     * it.
     */
    private int mode=6; 

    /**
     * Only open and openStream create instances, and they set kind, source and the inherited names
     * and entryMap before returning one.
     */
    private ArchiveFile()
    {
    }

    /**
     * Flag bit 1 or a .zip or .jar name selects zip, but only a RealFile is opened as a ZipFile.
     * Anything else goes to openStream on base.openStream() with rename set, and any IOException
     * becomes an SQLException.
     */
    protected static ArchiveFile open(DbFile base) throws SQLException
    {
        String dbName=base.getName();
        try
        {
            if((base.getFlags()&1)!=0||dbName.toLowerCase().endsWith(".zip")||dbName.toLowerCase().endsWith(".jar"))
            {
                if(base instanceof RealFile)
                {
                    ArchiveFile af=new ArchiveFile();
                    af.kind=1;
                    ZipFile zFile=new ZipFile(((RealFile)base).getFile());
                    af.source=zFile;
                    // Indexes every entry under its normalized name, storing the raw ZipEntry;
                    // openEntry later reads it through the ZipFile on demand, and resolvePath
                    // wraps it in a ZipEntryRef.
                    for(Enumeration e=zFile.entries();e.hasMoreElements();){
                        ZipEntry zEntry=(ZipEntry)e.nextElement();
                        String name=normalizeName(zEntry.getName());
                        af.names.add(name);
                        af.entryMap.put(name, zEntry);
                    }
                    return af;
                }
            }
            return openStream(dbName, base.openStream(), base.getFileOptions(), true);
        }catch(IOException ex)
        {
            throw(SQLState.SQLException(null, ex,393216));
        }
    }

    /**
     * The format is chosen by the class of is and, for gzip and bzip2, by name. For a plain
     * stream, rename allows one wrapping pass: the extension picks a ZipInputStream,
     * GZIPInputStream or bzip2 wrapper, and the call recurses with rename false so the wrapper is
     * not wrapped again.
     */
    private static ArchiveFile openStream(String name, InputStream is, FileOptions fo, boolean rename) throws SQLException
    {
        ArchiveFile af=new ArchiveFile();
        try
        {
            if(is instanceof ZipInputStream)
            {
                af.kind=1;
                af.source=is;
                ZipEntry nextEntry;
                ZipInputStream zgis=(ZipInputStream)is;
                // The zip stream is read through once here, so each non-directory entry is copied
                // to its own temporary file while the stream is positioned at it; the ZipEntryRef
                // keeps the entry together with its copy.
                while ((nextEntry = zgis.getNextEntry()) != null)
                {
                    String dirName=normalizeName(nextEntry.getName());
                    ZipEntryRef zer = new ZipEntryRef(nextEntry);
                    af.names.add(dirName);
                    af.entryMap.put(dirName, zer);
                    if(!nextEntry.isDirectory()){
                        zer.backing=readEntry(zgis, fo);
                    }
                }
            }else if(is instanceof GZIPInputStream){
                GZIPInputStream zgis=(GZIPInputStream)is;
                // Only a bare .gz name is one compressed file: data.csv.gz gives the single entry
                // data.csv, keyed to the stream itself. Both a.tar.gz and a.tgz, which does not
                // end in .gz, fall to the tar branch.
                if(name.toLowerCase().endsWith(".gz")&&!name.toLowerCase().endsWith(".tar.gz")){ // *.gz
                    // assert: is not a tar file, and must not contains any directory.
                    // the unique files
                    af.kind=2;
                    af.source=zgis;
                    String unzEntryName=name.substring(0,name.length()-3);
                    af.names.add(unzEntryName);
                    af.entryMap.put(unzEntryName,zgis);
                }else{ // should be *.tar.gz
                    af.kind=4;
                    af.source=af.openTarStream(zgis,fo);
                }
            }else if(is.getClass().getName().equals("org.apache.tools.bzip2.CBZip2InputStream")){
                if(name.toLowerCase().endsWith(".bz2")&&!name.toLowerCase().endsWith(".tar.bz2")){ // *.bz2
                    // assert: is not a tar file, and must not contains any directory.
                    // the unique files
                    af.kind=8;
                    af.source=is;
                    // Drops the four characters of .bz2, so x.bz2 gives the entry x; as with gzip
                    // the content stays in the stream until openEntry copies it.
                    String unzEntryName=name.substring(0,name.length()-4);
                    af.names.add(unzEntryName);
                    af.entryMap.put(unzEntryName,is);
                }else{ // should be *.tar.bz2
                    af.kind=4;
                    af.source=af.openTarStream(is,fo);
                }
            }else if(is.getClass().getName().equals("org.apache.tools.tar.TarInputStream")){
                af.kind=4;
                af.source=af.openTarStream(is,fo);
            }else if(rename) 
            {
                // A name with none of the known extensions is read as an uncompressed tar.
                if(!name.toLowerCase().endsWith(".zip")&& !name.toLowerCase().endsWith(".jar")&&
                        !name.toLowerCase().endsWith(".gz")&&!name.toLowerCase().endsWith(".tgz")&&
                        !name.toLowerCase().endsWith(".bz2")){
                    af.kind=4;
                    af.source=af.openTarStream(is,fo);
                    return af;
                }
                InputStream is2;
                if(name.toLowerCase().endsWith(".zip")||name.toLowerCase().endsWith(".jar"))
                {
                    is2=new ZipInputStream(is);
                    return openStream(name, is2, fo, false);
                }else if(name.toLowerCase().endsWith(".gz")||name.toLowerCase().endsWith(".tgz")){
                    is2=new GZIPInputStream(is);
                    return openStream(name, is2, fo, false);
                }else{ // *.bz2
                    // The two signature bytes are read and checked on the raw stream before the
                    // bzip2 reader is built, so that reader receives the stream just past them. A
                    // mismatch raises an IOException that the outer catch turns into an
                    // SQLException.
                    char[] ch=new char[]{'B','Z'};
                    for(int i=0;i<ch.length;i++)
                    {
                        if(is.read()!=ch[i])
                        {
                            IOException iex = new IOException("Invalid bz2 file "+name);
                            throw(iex);
                        }
                    }
                    try
                    {
                        // The bzip2 class is loaded by reflection, so it is needed only when a
                        // .bz2 name is opened; any failure to load or construct it is reported as
                        // missing bzip2 support.
                        is2=(InputStream)Class.forName("org.apache.tools.bzip2.CBZip2InputStream").getConstructor(new Class[]{InputStream.class}).newInstance(new Object[]{is});
                    }catch(Exception ex){
                        throw(SQLState.SQLException("For BZ2 support, you should download http://www.driver-vendor.example/test/tarbz2.jar package.",393216));
                    }
                    return openStream(name, is2, fo, false);
                }
            }else{
                // Reached only with rename false, when the stream's class matched no format.
                return null;
            }
        }catch(IOException ex){
            throw(SQLState.SQLException(null, ex,393216));
        }
        return af;
    }

    /**
     * Reads every tar entry eagerly into separate files, using reflection so that the tar classes
     * are needed only at run time. The returned stream becomes source, and closeSource closes it later.
     */
    private InputStream openTarStream(InputStream is,FileOptions fo) throws SQLException
    {
        try
        {
            Class clzTarInputStream=Class.forName("org.apache.tools.tar.TarInputStream");
            InputStream tarIs;
            // A stream that is already a TarInputStream is used as is; any other stream, such as
            // the GZIPInputStream over a .tar.gz, is wrapped.
            if(is.getClass().getName().equals("org.apache.tools.tar.TarInputStream")){
                tarIs=is;
            }else{
                tarIs=(InputStream)clzTarInputStream.getConstructor(new Class[]{InputStream.class}).newInstance(new Object[]{is});
            }
            Method mNextEntry=clzTarInputStream.getMethod("getNextEntry", (Class[])null);
            Class clzTarEntry=Class.forName("org.apache.tools.tar.TarEntry");
            Method tGetName=clzTarEntry.getMethod("getName", (Class[])null);
            Method tIsDir=clzTarEntry.getMethod("isDirectory", (Class[])null);
            Object tEntry;
            // Walks the tar entries in order. Each readEntry call copies the current entry,
            // relying on read returning -1 at that entry's end, before getNextEntry moves on.
            while((tEntry=mNextEntry.invoke(tarIs,(Object[])null))!=null){
                String dirName=normalizeName((String)tGetName.invoke(tEntry, (Object[])null));
                names.add(dirName);
                ZipEntryRef zer=null;
                // A tar entry is keyed by its name string. resolvePath casts zer.handle to String
                // for kind 4.
                entryMap.put(dirName, (zer=new ZipEntryRef(dirName)));
                if(!((Boolean)tIsDir.invoke(tEntry,(Object[])null)).booleanValue()){
                    zer.backing=readEntry(tarIs,fo);
                }
            }
            return tarIs;
        }catch(SQLException ex){
            throw(ex);
        }catch(InvocationTargetException ex){
            Throwable target=ex.getTargetException();
            if(target instanceof SQLException)
                throw((SQLException)target);
            throw(SQLState.SQLException(null, target, 393216));
        }catch(Exception ex){
            throw(SQLState.SQLException("For TAR support, you should download http://www.driver-vendor.example/test/tarbz2.jar package.",ex,393216));
        }
    }

    /**
     * Closes whichever of ZipFile or InputStream source holds. source is cleared in the finally
     * block even when close fails, so a second call does nothing.
     */
    protected void closeSource() throws SQLException
    {
        try
        {
            if(this.source instanceof ZipFile)
            {
                ((ZipFile)source).close();
            }
            if(source instanceof InputStream)
            {
                ((InputStream)source).close();
            }
        }catch(IOException ex){
            throw(SQLState.SQLException(ex.toString(),393216));
        }finally
        {
            source=null;
        }
    }

    /**
     * Copies the rest of the stream into a new unzipped file.
     */
    private static DbFile readEntry(InputStream zgis, FileOptions fo) throws SQLException
    {
        int rbutemp=-1; // whether may return zero.
        // For a ZipInputStream a read returning 0 ends the copy as well as -1; other streams stop
        // only at -1.
        if(zgis instanceof ZipInputStream)
            rbutemp=0;
        DbFile uFile=FileFactory2.createTempStore("UNZ", fo);
        BaseStream localStream=FileFactory2.openBuffered(uFile, 3, 4096, fo, 4096);
        byte[] buf=new byte[4096];
        try
        {
            int ilen;
            long srcpos=0;
            // Each chunk is written at the running offset, so a 10000-byte entry goes in as 4096
            // bytes at 0, 4096 at 4096 and 1808 at 8192 before the end-of-stream read stops the
            // loop.
            while((ilen=zgis.read(buf,0,4096))>rbutemp)
            {
                localStream.writeRangeAt(srcpos, buf, 0, ilen);
                srcpos+=ilen;
            }
            return uFile;
        }catch(IOException ex){
            throw(SQLState.SQLException(null, ex,393216));
        }finally
        {
            // The buffered stream is closed whether or not the copy failed; the caller gets the
            // temporary file, not the stream.
            localStream.closeStore();
        }
    }

    /**
     * Returns the unzipped file of an entry of the archive.
     */
    protected static DbFile openEntry(DbFile base, Object name1) throws SQLException
    {
        FileCache fc=null;
        DbFile newFile=null;
        try
        {
            // The lock on the FileCache serializes openEntry, resolvePath and updateArchive on one
            // archive, and the finally block hands the cache back through flushFile on every exit,
            // including exceptions.
            fc=FileCache.open(base);
            synchronized(fc)
            {
                try
                {             
                    if((fc.archive.kind&1)!=0)
                    {
                        if(fc.archive.source instanceof ZipFile)
                        {
                            // A ZipEntry is copied out of the ZipFile into a fresh temporary file
                            // on every call; any other name1 yields a new empty temporary file.
                            if(name1 instanceof ZipEntry)
                            {
                                ZipEntry entry=(ZipEntry)name1;
                                InputStream zgis=((ZipFile)fc.archive.source).getInputStream(entry);
                                newFile=ArchiveFile.readEntry(zgis, base.getFileOptions());
                                zgis.close();
                            }else{
                                newFile=FileFactory2.createTempStore("ARCV", base.getFileOptions());
                            }
                        }else if(fc.archive.source instanceof ZipInputStream){
                            // For a zip read as a stream, the copy takes whatever remains at the
                            // stream's current position.
                            newFile=ArchiveFile.readEntry((InputStream)fc.archive.source, base.getFileOptions());
                        }
                    }else if((fc.archive.kind&2)!=0 || (fc.archive.kind&8)!=0){
                        // A gzip or bzip2 archive has one entry, so the whole remaining
                        // decompressed stream is copied whatever name1 is.
                        newFile=ArchiveFile.readEntry((InputStream)fc.archive.source, base.getFileOptions());
                    }else if((fc.archive.kind&4)!=0){
                        Object zer1=fc.archive.entryMap.get(name1);
                        ZipEntryRef zer;
                        if(zer1 instanceof ZipEntryRef){
                            zer=(ZipEntryRef)zer1;
                        }else if(zer1 instanceof EntryHandle){
                            zer=((EntryHandle)zer1).ref;
                        }else zer=null;
                        // A name not found, or a tar entry whose RealFile copy no longer exists,
                        // makes the archive be reopened from fc.source, copying every entry again,
                        // before the name is looked up once more.
                        if(zer==null||zer.backing instanceof RealFile&&!zer.backing.exists()){
                            fc.archive=ArchiveFile.open(fc.source); // rebuild map
                            zer=(ZipEntryRef)fc.archive.entryMap.get(name1);
                        }
                        // An entry is accepted only when its file is an existing RealFile or a
                        // VirtualFile. Otherwise the lookup fails with an error naming the entry
                        // and the archive.
                        if(zer==null||(!(zer.backing instanceof RealFile)||!zer.backing.exists())&&!(zer.backing instanceof VirtualFile))
                            throw(SQLState.SQLException("Failed to find "+name1+" in "+fc.key,393216));
                        // The tar entry's existing copy is returned directly rather than copied
                        // again.
                        newFile=zer.backing;
                    }else{
                        throw( new SQLException("Inner error for compress file"));
                    }
                }catch(java.io.IOException ex){
                    throw(SQLState.SQLException(null, ex,393216));
                }
            }
        }finally{
            FileCache.flushFile(fc, base.getFileOptions());
        }
        return newFile;
    }

    /**
     * Resolves a name, with the optional extension, to an entry of the archive.
     */
    protected static DbFile resolvePath(DbFile base, String name, String ext) throws SQLException
    {
        // The extension is appended unless name already ends with it and has something before the
        // dot: with ext csv, t becomes t.csv, t.csv stays, and .csv becomes .csv.csv.
        if(ext!=null&&ext.length()!=0&&(!name.toLowerCase().endsWith("."+ext)||name.length()<=ext.length()+1))
            name+="."+ext;
        String name1=name;
        DbFile base2=base;
        // Inside an entry handle, the name is made relative to the enclosing archive by prefixing
        // the handle's entryName, and the lookup moves to base2.getParentFs().
        if(base2 instanceof EntryHandle){
            EntryHandle m1=(EntryHandle)base;
            name1=m1.entryName+'/'+name1;
            base2=base2.getParentFs();
        }
        
        EntryHandle m=null;
        FileCache fc=null;
        try
        {
            fc=FileCache.open(base2); // use base2
            synchronized(fc)
            {
                Object ent=fc.archive.entryMap.get(name1);
                // An EntryHandle already stored under this name is reused, so repeated lookups
                // share one handle.
                if(ent instanceof EntryHandle){
                    m=(EntryHandle)ent;
                }else{
                    ZipEntryRef zer=null;
                    // A raw map value, such as a ZipEntry from open or the stream of a gzip or
                    // bzip2 archive, is wrapped in a ZipEntryRef. The key then becomes the zip
                    // entry's normalized name or the tar name string.
                    if(ent!=null){
                        if(ent instanceof ZipEntryRef) zer=(ZipEntryRef)ent;
                        else zer=new ZipEntryRef(ent);
                        
                        if((fc.archive.kind&1)!=0){                   
                            name1=normalizeName(((ZipEntry)zer.handle).getName());
                        }else if((fc.archive.kind&2)!=0 || (fc.archive.kind&8)!=0){
                            // DO NOTHING
                        }else if((fc.archive.kind&4)!=0){
                            name1=(String)zer.handle;
                        }else{
                            throw( new SQLException("Inner error for compress file"));
                        }
                    }
                    // The handle is stored under name1 even when no entry matched; zer is then
                    // null and the handle's ref is null.
                    fc.archive.entryMap.put(name1, (m=new EntryHandle(base2,zer,name1,ext)));
                }
            }
        }finally
        {
            FileCache.flushFile(fc, base.getFileOptions());
        }
        // A handle with no entry and a slash in its name may be a path through the archive itself.
        // With base path /d/a.zip, the name /d/a.zip/t.csv is retried as t.csv. A matching name no
        // longer than the path plus one character returns the archive file base2.
        if(m.ref==null&&name.indexOf('/')>=0){
            String basePath=base2.getPath();
            if(name.toLowerCase().startsWith(basePath.toLowerCase())){
                if(name.length()<=basePath.length()+1) return base2;
                else return resolvePath(base, name.substring(basePath.length()+1), ext);
            }
        }
        return m;
    }

    protected static String[] listEntries(DbFile base, String name1) throws SQLException
    {
        ObjectArrayList names=null;
        FileCache fc=null;
        try
        {
            fc=FileCache.open(base);
            // Only the names list is taken from the cache, without locking it, and list is applied
            // to it with name1 after flushFile.
            names=fc.archive.names;
        }finally
        {
            FileCache.flushFile(fc, base.getFileOptions());
        }
        return list(names,name1);
    }
    
    public boolean setMode(int newMode) throws SQLException
    {
        if(mode==newMode) // repeat mode test
            return false;
        // From 0 or 2, requests 5 or 6 become 3 and 0 to 3 are refused; from 1 or 3 nothing
        // changes. From any other mode, 0 to 3 become 3 and 5 or 6 are refused. So the initial
        // mode 6 with a request of 1 applies 3, while a value no case matches, such as 4, is
        // applied unchanged. True is returned only when applyMode runs.
        switch(mode)
        {
            case 0:
            case 2:
            {
                switch(newMode)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    {
                        return false;
                    }
                    case 5:
                    case 6:
                    {
                        newMode=3;
                        break;
                    }
                }
                break;
            }
            case 1:
            case 3:
            {
                return false;
            }
            default:
            {
                switch(newMode)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    {
                        newMode=3;
                        break;
                    }
                    case 5:
                    case 6:
                    {
                        return false;
                    }
                }
            }
        }
        applyMode(newMode);
        return true;
    }

    public void applyMode(int newMode) throws SQLException
    {
        if(mode==newMode)
            return;
        switch(mode)
        {
            case 0:
            case 1:
            case 2:  
            case 3:
            {
                // Leaving any of modes 0 to 3 throws unless kind has the zip bit, and mode stays
                // as it was. The empty default lets any other current mode change freely.
                if((this.kind&1)==0) 
                    throw(SQLState.SQLException("compress file is readonly except for zip format now",40960));
            }
            default:
            {
            }
        }
        this.mode=newMode;
    }
    
    public static void updateArchive(DbFile base, DbFile file, ObjectArrayList names, ObjectArrayList body, ObjectHashTable extraSet) throws SQLException{
        FileCache fc=null;
        try
        {
            fc=FileCache.open(base);
            synchronized(fc)
            {
                try {
                    // Only a zip opened as a ZipFile is rewritten, and base and file must then
                    // both be RealFiles. Gzip, bzip2 and tar archives, and a zip read as a stream,
                    // are left unchanged, and a kind with none of the four bits throws.
                    if((fc.archive.kind&1)!=0)
                    {
                        if(fc.archive.source instanceof ZipFile)
                        {
                            rewriteZip(fc.archive,(RealFile)base, (RealFile)file, names, body, extraSet);
                        }
                    }else if((fc.archive.kind&2)!=0 || (fc.archive.kind&8)!=0){
                        // only zip archives are rewritten
                    }else if((fc.archive.kind&4)!=0){
                        // only zip archives are rewritten
                    }else{
                        throw( new SQLException("Inner error for compress file"));
                    }
                } catch (IOException e) {
                    throw(SQLState.SQLException(null, e,393216));
                }
            }
        }finally{
            FileCache.flushFile(fc, base.getFileOptions());
        }    
    }

    /**
     * Writes the given entries and the unchanged old entries into a zip file.
     */
    private static void rewriteZip(ArchiveFile base, RealFile base2, RealFile srcFile, ObjectArrayList names, ObjectArrayList objBody, ObjectHashTable objSet) throws IOException, SQLException{
        // When the target is the archive itself, output goes to a temporary file resolved from
        // base2 with ARCV and TMP, so the old ZipFile can still be read while writing.
        boolean isTemp=base2.equals(srcFile);
        RealFile tmpFile=null;
        if(isTemp){
            tmpFile = (RealFile)base2.resolveFile("ARCV", "TMP");
        }else{
            tmpFile=(RealFile)srcFile;
        }
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(tmpFile.getFile()));
        byte[] buf = new byte[1024];
        int len = 0;
        ObjectArrayList names2=new ObjectArrayList(32);
        ObjectHashTable entryMap2=new ObjectHashTable(32,true);
        
        // names holds the EntryHandles to write and objBody their contents at the same indexes;
        // claiming these names first makes the old entries they replace be skipped below.
        for(int i=0;i<names.size();i++){
            EntryHandle pm=(EntryHandle)names.get(i);
            names2.add(pm.entryName);
            entryMap2.put(pm.entryName,new ZipEntry(pm.entryName));
        }
        
        ZipFile src=(ZipFile)base.source;
        
        // copy the old entries that are neither replaced nor excluded
        for(int i=0;i<base.names.size();i++){
            String ss=(String)base.names.get(i);
            if(!entryMap2.containsKey(ss)){
                // Names in objSet are dropped from the new archive; every other old entry is
                // copied byte for byte under its name and recorded in the new tables.
                if(objSet!=null&&objSet.containsKey(ss)) continue;
                Object obj=base.entryMap.get(ss);
                // A map value may be a raw ZipEntry, a ZipEntryRef or an EntryHandle, depending on
                // whether resolvePath has touched the name; each is reduced to its ZipEntry.
                if(obj instanceof ZipEntryRef) obj=((ZipEntryRef)obj).handle;
                else if(obj instanceof EntryHandle) obj=((ZipEntryRef)((EntryHandle)obj).ref).handle;
                ZipEntry entry=(ZipEntry)obj;
                InputStream in = src.getInputStream(entry);
                zos.putNextEntry(new ZipEntry(entry.getName()));
                while( (len = in.read(buf)) > 0 ) { zos.write(buf, 0, len); }
                in.close();
                
                names2.add(ss);
                entryMap2.put(ss,entry);
            }
        }
        // write new entries of names to zip
        for(int i=0;i<names.size();i++){
            EntryHandle pm=(EntryHandle)names.get(i);
            ZipEntry entry = (ZipEntry)entryMap2.get(pm.entryName);
            zos.putNextEntry(new ZipEntry(entry.getName()));
            BaseStream pmHandle=(BaseStream)objBody.get(i);
            int len2;
            long offset=0;
            // Each body is read from offset 0 in 1024-byte chunks until readAt returns 0 or less.
            while( (len2=pmHandle.readAt(offset, buf))>0 ){
                zos.write(buf,0,len2);
                offset+=len2;
            }
        }
        zos.closeEntry();
        zos.close();
        
        // Only an in-place rewrite updates this object, so writing to another file leaves source
        // and the tables unchanged. The old ZipFile is closed and the original deleted before
        // copyFrom. If either step fails, the temporary file is deleted and the first exception
        // rethrown. The archive is then reopened and names and entryMap replaced by the tables
        // built above.
        if(isTemp){
            try{
                src.close();
                base2.delete();
            }catch(IOException ex){
                try{
                    tmpFile.delete();
                }catch(Throwable ex2){
                    throw ex;
                }
                throw ex;
            }
            tmpFile.copyFrom(base2);
            base.source=new ZipFile(base2.getFile());
            base.names=names2;
            base.entryMap=entryMap2;
        }
    }
}
