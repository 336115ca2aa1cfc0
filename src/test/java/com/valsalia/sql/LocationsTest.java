package com.valsalia.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.Reference;
import javax.naming.spi.NamingManager;

import org.apache.tools.bzip2.CBZip2OutputStream;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.sun.net.httpserver.HttpServer;
import com.valsalia.aggregate.Operators;
import com.valsalia.sql.access.AccessDriver;
import com.valsalia.sql.access.TestDatabases;

/**
 * Where a database can be (README, "Where a database can be"): in memory, inside archives, behind
 * http and ftp URLs, on an smb share, encrypted; and the DataSource, JNDI, releaseAll and user
 * functions. Each select of an embedded connection counts 10 against the evaluation limit of 502
 * per JVM, so this class keeps to about 30 selects.
 */
public class LocationsTest {
    private static final String NAMES = "Alice,Bob,Carol";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File shop;

    @Before
    public void makeShop() throws Exception {
        shop = TestDatabases.shop(tmp.getRoot(), Database.FileFormat.V2000);
    }

    private static String names(Connection c) throws SQLException {
        StringBuilder sb = new StringBuilder();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT Name FROM Customers ORDER BY Id")) {
            while (rs.next()) {
                sb.append(sb.length() == 0 ? "" : ",").append(rs.getString(1));
            }
        }
        return sb.toString();
    }

    private static String names(String url, Properties info) throws SQLException {
        try (Connection c = DriverManager.getConnection(url, info == null ? new Properties() : info)) {
            return names(c);
        }
    }

    private static void addCustomer(Connection c, String name) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("INSERT INTO Customers (Name) VALUES (?)")) {
            p.setString(1, name);
            assertEquals(1, p.executeUpdate());
        }
    }

    private File copyOfShop(String name) throws IOException {
        File f = new File(tmp.getRoot(), name);
        Files.copy(shop.toPath(), f.toPath());
        return f;
    }

    // ---- _memory_/ (VirtualFile, MemoryDataAccess) ----

    /** CREATE DATABASE name ? copies the bytes given as the parameter into the new database. */
    @Test
    public void memoryDatabaseCopiedFromAStream() throws Exception {
        String name = "copy" + System.nanoTime();
        try (Connection c = DriverManager.getConnection("jdbc:access:_memory_/");
                PreparedStatement p = c.prepareStatement("CREATE DATABASE " + name + " ?")) {
            p.setBytes(1, Files.readAllBytes(shop.toPath()));
            assertEquals(1, p.executeUpdate());
        }
        String url = "jdbc:access:_memory_/" + name + ".mdb";
        try (Connection c = DriverManager.getConnection(url)) {
            addCustomer(c, "Dan");
        }
        assertEquals(NAMES + ",Dan", names(url, null));
    }

    /** CREATE DATABASE name copies the empty-database template (JET4) into memory. */
    @Test
    public void memoryDatabaseFromTheTemplate() throws Exception {
        String name = "empty" + System.nanoTime();
        try (Connection c = DriverManager.getConnection("jdbc:access:_memory_/"); Statement s = c.createStatement()) {
            assertEquals(1, s.executeUpdate("CREATE DATABASE " + name));
        }
        try (Connection c = DriverManager.getConnection("jdbc:access:_memory_/" + name + ".mdb");
                Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE Notes (Id INTEGER, Body VARCHAR(20))");
            try (PreparedStatement p = c.prepareStatement("INSERT INTO Notes (Id, Body) VALUES (?, ?)")) {
                p.setInt(1, 1);
                p.setString(2, "kept in memory");
                assertEquals(1, p.executeUpdate());
            }
            try (ResultSet rs = s.executeQuery("SELECT Body FROM Notes")) {
                assertTrue(rs.next());
                assertEquals("kept in memory", rs.getString(1));
            }
        }
    }

    // ---- archives (ArchiveFile): <archive>/<entry>; changes stay in memory ----

    private File zip(String name) throws IOException {
        File f = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            out.putNextEntry(new ZipEntry("shop.mdb"));
            Files.copy(shop.toPath(), out);
        }
        return f;
    }

    @Test
    public void databaseInsideZipJarAndGzip() throws Exception {
        File gz = new File(tmp.getRoot(), "shop.mdb.gz");
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            Files.copy(shop.toPath(), out);
        }
        assertEquals(NAMES, names("jdbc:access:" + zip("shop.zip") + "/shop.mdb", null));
        assertEquals(NAMES, names("jdbc:access:" + zip("shop.jar") + "/shop.mdb", null));
        assertEquals(NAMES, names("jdbc:access:" + gz + "/shop.mdb", null));
    }

    /** tar, tgz and bz2 go through org.apache.ant:ant, loaded by reflection. */
    @Test
    public void databaseInsideTarTgzAndBzip2() throws Exception {
        File tar = new File(tmp.getRoot(), "shop.tar");
        File tgz = new File(tmp.getRoot(), "shop.tgz");
        for (File f : new File[] { tar, tgz }) {
            OutputStream raw = new FileOutputStream(f);
            try (TarOutputStream out = new TarOutputStream(f == tgz ? new GZIPOutputStream(raw) : raw)) {
                TarEntry e = new TarEntry("shop.mdb");
                e.setSize(shop.length());
                out.putNextEntry(e);
                Files.copy(shop.toPath(), out);
                out.closeEntry();
            }
        }
        File bz2 = new File(tmp.getRoot(), "shop.mdb.bz2");
        try (OutputStream raw = new FileOutputStream(bz2)) {
            raw.write(new byte[] { 'B', 'Z' });
            try (OutputStream out = new CBZip2OutputStream(raw)) {
                Files.copy(shop.toPath(), out);
            }
        }
        assertEquals(NAMES, names("jdbc:access:" + tar + "/shop.mdb", null));
        assertEquals(NAMES, names("jdbc:access:" + tgz + "/shop.mdb", null));
        assertEquals(NAMES, names("jdbc:access:" + bz2 + "/shop.mdb", null));
    }

    @Test
    public void archiveIsNeverWritten() throws Exception {
        File zip = zip("kept.zip");
        byte[] before = Files.readAllBytes(zip.toPath());
        String url = "jdbc:access:" + zip + "/shop.mdb";
        try (Connection c = DriverManager.getConnection(url)) {
            addCustomer(c, "Dan");
            assertEquals(NAMES + ",Dan", names(c));
        }
        assertArrayEquals(before, Files.readAllBytes(zip.toPath()));
    }

    // ---- URLs (RemoteFile): the file is fetched once into memory ----

    @Test
    public void databaseBehindHttp() throws Exception {
        final File root = tmp.getRoot();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File f = new File(root, exchange.getRequestURI().getPath());
            if (!f.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, f.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(f.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "jdbc:access:http://127.0.0.1:" + server.getAddress().getPort() + "/";
            byte[] before = Files.readAllBytes(shop.toPath());
            try (Connection c = DriverManager.getConnection(base + "shop.mdb")) {
                assertEquals(NAMES, names(c));
                addCustomer(c, "Dan");
            }
            assertArrayEquals(before, Files.readAllBytes(shop.toPath()));
            zip("served.zip");
            assertEquals(NAMES, names(base + "served.zip/shop.mdb", null));
        } finally {
            server.stop(0);
        }
    }

    /**
     * A plain ftp:// URL is read by the JDK's URL handler; with ;mode=passive or ;mode=active the
     * driver's own FTP client fetches the file.
     */
    @Test(timeout = 60000)
    public void databaseBehindFtp() throws Exception {
        TinyFtpServer ftp = new TinyFtpServer(tmp.getRoot());
        try {
            String base = "jdbc:access:ftp://127.0.0.1:" + ftp.port() + "/";
            copyOfShop("active.mdb");
            copyOfShop("passive.mdb");
            assertEquals(NAMES, names(base + "shop.mdb", null));
            assertEquals(NAMES, names(base + "passive.mdb;mode=passive", null));
            assertEquals(NAMES, names(base + "active.mdb;mode=active", null));
            assertTrue(ftp.commands.toString(), ftp.commands.indexOf("PORT ") >= 0);
        } finally {
            ftp.close();
        }
    }

    /** The driver's own FTP client answers the 331 to an anonymous USER with PASS, as servers require. */
    @Test(timeout = 60000)
    public void ownFtpClientSendsPassAfterUser() throws Exception {
        TinyFtpServer ftp = new TinyFtpServer(tmp.getRoot());
        try {
            copyOfShop("anonymous.mdb");
            assertEquals(NAMES, names("jdbc:access:ftp://127.0.0.1:" + ftp.port() + "/anonymous.mdb;mode=passive", null));
            String commands = ftp.commands.toString().toUpperCase();
            assertTrue(commands, commands.indexOf("USER ANONYMOUS\nPASS ") >= 0);
        } finally {
            ftp.close();
        }
    }

    /** No SMB server runs here: the path reaches jcifs, whose connection is refused. */
    @Test
    public void smbPathGoesThroughJcifs() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:access:smb://127.0.0.1:1/share/shop.mdb")) {
            names(c);
            fail("no SMB server");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("jcifs.smb.SmbException"));
        }
    }

    // ---- encrypted databases (EncryptedFile, TripleDes) ----

    private static Properties crypt(String key) {
        Properties p = new Properties();
        p.setProperty("cryptType", "3DES");
        p.setProperty("cryptKey", key);
        return p;
    }

    private static void assertRefused(String url, Properties info) {
        try {
            names(url, info);
            fail("opened without the right key");
        } catch (SQLException expected) {
        }
    }

    private static void assertEncrypted(File f) throws IOException {
        byte[] head = new byte[24];
        try (InputStream in = new FileInputStream(f)) {
            assertEquals(head.length, in.read(head));
        }
        assertEquals("\u0001ACME Crypt File\r", new String(head, 0, 17, StandardCharsets.ISO_8859_1));
    }

    /**
     * A database created with cryptType and cryptKey is written encrypted. A database that is still
     * open (delayedClose) is reused only with its key.
     */
    @Test
    public void createdEncryptedNeedsItsKey() throws Exception {
        File dir = tmp.newFolder("crypt");
        try (Connection c = DriverManager.getConnection("jdbc:access:" + dir, crypt("secret"));
                PreparedStatement p = c.prepareStatement("CREATE DATABASE locked ?");
                InputStream in = new FileInputStream(shop)) {
            p.setObject(1, in);
            assertEquals(1, p.executeUpdate());
        }
        File locked = new File(dir, "locked.mdb");
        assertEncrypted(locked);
        String url = "jdbc:access:" + locked;
        assertRefused(url, null);
        assertRefused(url, crypt("wrong"));
        assertEquals(NAMES, names(url, crypt("secret")));
        assertRefused(url, null);
    }

    /**
     * DROP SCHEMA packs a database; with a cryptKey the packed copy is encrypted. A DataSource with
     * the key keeps it through JNDI.
     */
    @Test
    public void packedEncryptedNeedsItsKey() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:access:" + tmp.getRoot(), crypt("secret"));
                Statement s = c.createStatement()) {
            assertEquals(1, s.executeUpdate("DROP SCHEMA shop"));
        }
        assertTrue(new File(tmp.getRoot(), "shop.bak").isFile());
        assertEncrypted(shop);
        String url = "jdbc:access:" + shop;
        assertRefused(url, null);
        assertEquals(NAMES, names(url, crypt("secret")));
        HxttDataSource ds = new HxttDataSource();
        ds.setUrl(url);
        ds.setCryptType("3DES");
        ds.setCryptKey("secret");
        try (Connection c = ((HxttDataSource) NamingManager.getObjectInstance(ds.getReference(), null, null, null)).getConnection()) {
            assertEquals(NAMES, names(c));
        }
    }

    /** With storeCryptKey the key is kept in the file's header, and no key is needed to open it. */
    @Test
    public void storedKeyOpensWithoutKey() throws Exception {
        Properties info = crypt("secret");
        info.setProperty("storeCryptKey", "true");
        File dir = tmp.newFolder("stored");
        try (Connection c = DriverManager.getConnection("jdbc:access:" + dir, info);
                PreparedStatement p = c.prepareStatement("CREATE DATABASE stored ?");
                InputStream in = new FileInputStream(shop)) {
            p.setObject(1, in);
            assertEquals(1, p.executeUpdate());
        }
        File stored = new File(dir, "stored.mdb");
        assertEncrypted(stored);
        assertEquals(NAMES, names("jdbc:access:" + stored, null));
    }

    // ---- HxttDataSource and JNDI ----

    @Test
    public void dataSourceFromUrl() throws Exception {
        HxttDataSource ds = new HxttDataSource();
        ds.setUrl("jdbc:access:" + shop);
        assertEquals("jdbc:access:" + shop, ds.getUrl());
        assertEquals("access", ds.getSubprotocol());
        assertEquals(shop.getPath(), ds.getDatabase());
        assertNull(ds.getHost());
        try (Connection c = ds.getConnection()) {
            assertEquals(NAMES, names(c));
        }
        try (Connection c = ds.getConnection("clerk", "")) {
            assertEquals("clerk", c.getMetaData().getUserName());
        }
    }

    /** JNDI rebuilds the DataSource from its Reference through the factory the Reference names. */
    @Test
    public void dataSourceThroughJndiReference() throws Exception {
        HxttDataSource ds = new HxttDataSource();
        ds.setSubprotocol("access");
        ds.setDatabase(shop.getPath());
        ds.setUser("clerk");
        Reference ref = ds.getReference();
        assertEquals(HxttObjectFactory.class.getName(), ref.getFactoryClassName());
        Object o = NamingManager.getObjectInstance(ref, null, null, null);
        assertTrue(o instanceof HxttDataSource);
        HxttDataSource rebuilt = (HxttDataSource) o;
        assertEquals(ds.getUrl(), rebuilt.getUrl());
        assertEquals("clerk", rebuilt.getUser());
        try (Connection c = rebuilt.getConnection()) {
            assertEquals(NAMES, names(c));
        }
    }

    // ---- AccessDriver.releaseAll ----

    /** An open database is reused until releaseAll drops the driver's caches. */
    @Test
    public void releaseAllRereadsTheFile() throws Exception {
        String url = "jdbc:access:" + shop;
        // an open result keeps the table, and with it its cached pages, in use
        try (Connection held = DriverManager.getConnection(url);
                ResultSet open = held.createStatement().executeQuery("SELECT Name FROM Customers")) {
            assertEquals(NAMES, names(url, null));
            try (Database db = DatabaseBuilder.open(shop)) {
                db.getTable("Customers").addRow(null, "Dan");
            }
            assertEquals(NAMES, names(url, null));
            AccessDriver.releaseAll();
            assertEquals(NAMES + ",Dan", names(url, null));
        }
    }

    // ---- user SQL functions ----

    /** twice(n) and greet([text]), registered by class name. */
    public static class ShopFunctions implements ExtendedFunctionInterface {
        public boolean isExtendedFunction(String name, Object[] arguments) {
            return "twice".equalsIgnoreCase(name) && arguments != null && arguments.length == 1
                    || "greet".equalsIgnoreCase(name);
        }

        public Object evaluate(String name, Object[] values) {
            if ("twice".equalsIgnoreCase(name)) {
                return values[0] == null ? null : Integer.valueOf(((Number) values[0]).intValue() * 2);
            }
            return values == null || values.length == 0 ? "hello" : "hello " + values[0];
        }
    }

    @Test
    public void userFunctionInAQuery() throws Exception {
        Operators.registerExtendedFunction(ShopFunctions.class.getName());
        try (Connection c = DriverManager.getConnection("jdbc:access:" + shop); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery(
                        "SELECT Item, twice(Quantity), greet(Item) FROM Orders WHERE twice(Quantity) > 5 ORDER BY OrderId")) {
            assertTrue(rs.next());
            assertEquals("apple", rs.getString(1));
            assertEquals(6, rs.getInt(2));
            assertEquals("hello apple", rs.getString(3));
            assertTrue(rs.next());
            assertEquals("plum", rs.getString(1));
            assertEquals(14, rs.getInt(2));
            assertFalse(rs.next());
        }
        try {
            Operators.registerExtendedFunction(String.class.getName());
            fail("String is no function library");
        } catch (SQLException expected) {
        }
    }

    /**
     * An anonymous FTP server for the files of one directory: passive (EPSV, PASV) and active
     * (PORT) data connections, RETR only.
     */
    static class TinyFtpServer implements Runnable {
        private final ServerSocket control = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        private final File dir;
        final StringBuffer commands = new StringBuffer();

        TinyFtpServer(File dir) throws IOException {
            this.dir = dir;
            Thread t = new Thread(this, "tiny ftp");
            t.setDaemon(true);
            t.start();
        }

        int port() {
            return control.getLocalPort();
        }

        void close() throws IOException {
            control.close();
        }

        public void run() {
            while (!control.isClosed()) {
                try {
                    final Socket s = control.accept();
                    // The JDK's client keeps its control connection open, so each client gets a thread.
                    Thread t = new Thread(() -> {
                        try (Socket c = s) {
                            session(c);
                        } catch (IOException e) {
                        }
                    }, "tiny ftp session");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                }
            }
        }

        private void session(Socket s) throws IOException {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1);
            ServerSocket passive = null;
            InetSocketAddress active = null;
            reply(out, "220 ready");
            for (String line; (line = in.readLine()) != null;) {
                commands.append(line).append('\n');
                int sp = line.indexOf(' ');
                String cmd = (sp < 0 ? line : line.substring(0, sp)).toUpperCase();
                String arg = sp < 0 ? "" : line.substring(sp + 1);
                if (cmd.equals("USER")) {
                    reply(out, "331 password please");
                } else if (cmd.equals("PASS")) {
                    reply(out, "230 logged in");
                } else if (cmd.equals("TYPE") || cmd.equals("EPSV") && arg.equalsIgnoreCase("ALL")) {
                    reply(out, "200 ok");
                } else if (cmd.equals("EPSV") || cmd.equals("PASV")) {
                    passive = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                    int p = passive.getLocalPort();
                    reply(out, cmd.equals("EPSV") ? "229 passive (|||" + p + "|)"
                            : "227 passive (127,0,0,1," + (p >> 8) + "," + (p & 255) + ")");
                } else if (cmd.equals("PORT")) {
                    String[] n = arg.split(",");
                    active = new InetSocketAddress(n[0] + "." + n[1] + "." + n[2] + "." + n[3],
                            Integer.parseInt(n[4]) * 256 + Integer.parseInt(n[5]));
                    reply(out, "200 ok");
                } else if (cmd.equals("RETR") && new File(dir, arg).isFile() && (passive != null || active != null)) {
                    reply(out, "150 sending");
                    try (Socket d = passive != null ? passive.accept() : new Socket(active.getAddress(), active.getPort());
                            OutputStream o = d.getOutputStream()) {
                        Files.copy(new File(dir, arg).toPath(), o);
                    }
                    if (passive != null) {
                        passive.close();
                    }
                    passive = null;
                    active = null;
                    reply(out, "226 done");
                } else if (cmd.equals("QUIT")) {
                    reply(out, "221 bye");
                    return;
                } else {
                    reply(out, "502 not here");
                }
            }
        }

        private static void reply(Writer out, String line) throws IOException {
            out.write(line + "\r\n");
            out.flush();
        }
    }
}
