/*
 * Tests the tile packers and reader on eight 8x8 PNG tiles, written once into a temporary tree by
 * level (1-2), row (0-1) and tile (0-1). Each tile's pixels derive from the seed
 * level*100+row*10+tile. GtmFile packs them once into pack.gtms with a text index pack.gidx of
 * key:offset:length lines. The tests read tiles back through that index, a SQLite gtm_idx table, a
 * dump into a tree and GtmService, then compare bytes or pixels.
 */
package calnovan.service.gtm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calnovan.utils.ExByteBuffer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tile tools on a tree src/level/row/tile.png of two levels, two rows and two tiles a row.
 */
public class GtmToolsTest {
	@TempDir
	static Path dir;
	static File src;
	static String pack;

	@BeforeAll
	static void packTiles() throws Exception {
		src = dir.resolve("src").toFile();
		for(int level = 1; level <= 2; level++)
			for(int row = 0; row < 2; row++)
				for(int tile = 0; tile < 2; tile++){
					File f = new File(src, level + "/" + row + "/" + tile + ".png");
					f.getParentFile().mkdirs();
					ImageIO.write(image(level * 100 + row * 10 + tile), "png", f);
				}
		Files.createDirectories(dir.resolve("pack"));
		// Base path without an extension; the tools add .gtms, .gidx and .gidb to it.
		pack = dir.resolve("pack/pack").toString();
		GtmFile.main(new String[] { "png", src.getPath(), pack });
	}

	static BufferedImage image(int seed) {
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for(int x = 0; x < 8; x++)
			for(int y = 0; y < 8; y++) img.setRGB(x, y, seed * 7919 + x * 256 + y);
		return img;
	}

	static byte[] read(String data, long offset, int length) throws IOException {
		try(RandomAccessFile f = new RandomAccessFile(data, "r")){
			byte[] bytes = new byte[length];
			f.seek(offset);
			// Throws EOFException if offset plus length runs past the end of the file.
			f.readFully(bytes);
			return bytes;
		}
	}

	/** The offset and length that the index line of key holds. */
	static String[] gidx(String key) throws IOException {
		for(String line : Files.readAllLines(Path.of(pack + ".gidx"))){
			// After splitting, [1] is the offset and [2] the length; the colon keeps "1/1/1" from
			// matching "1/1/10".
			if(line.startsWith(key + ":")) return line.split(":");
		}
		throw new AssertionError(key);
	}

	/** The tile that the SQLite index of key points to. */
	static byte[] gidbTile(String base, String key) throws Exception {
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + base + ".gidb");
				ResultSet rs = c.createStatement().executeQuery("select gtm_fp, gtm_len from gtm_idx where gtm_key = '" + key + "'")){
			assertTrue(rs.next(), key);
			// gtm_fp is the offset and gtm_len the length of the tile in base.gtms.
			return read(base + ".gtms", rs.getLong(1), rs.getInt(2));
		}
	}

	static void assertPixels(BufferedImage expected, byte[] stored) throws IOException {
		// Compares decoded pixels rather than stored bytes, so any lossless encoding of the tile
		// passes.
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(stored));
		for(int x = 0; x < 8; x++)
			for(int y = 0; y < 8; y++) assertEquals(expected.getRGB(x, y), img.getRGB(x, y));
	}

	@Test
	void gtmFilePacksTilesWithATextIndex() throws Exception {
		// 2 levels × 2 rows × 2 tiles gives 8 index lines.
		assertEquals(8, Files.readAllLines(Path.of(pack + ".gidx")).size());
		String[] line = gidx("2/1/0");
		// Seed 210 is level 2, row 1, tile 0.
		assertPixels(image(210), read(pack + ".gtms", Long.parseLong(line[1]), Integer.parseInt(line[2])));
	}

	@Test
	void gtmFileDumpsTilesBackIntoTheTree() throws Exception {
		File out = dir.resolve("pack").toFile();
		// Dumps into the pack directory, and the dumped file must match the .gtms slice byte for
		// byte.
		new GtmFile().dump(out.getPath());
		String[] line = gidx("1/1/1");
		assertArrayEquals(read(pack + ".gtms", Long.parseLong(line[1]), Integer.parseInt(line[2])), Files.readAllBytes(new File(out, "1/1/1.jpg").toPath()));
	}

	@Test
	void gtmFile2SqlCopiesTheIndexIntoSqlite() throws Exception {
		// Builds pack.gidb from the existing pack, and its entry must point at the same bytes as
		// the text index.
		GtmFile2SQL.main(new String[] { pack });
		String[] line = gidx("1/0/1");
		assertArrayEquals(read(pack + ".gtms", Long.parseLong(line[1]), Integer.parseInt(line[2])), gidbTile(pack, "1/0/1"));
	}

	@Test
	void gtmSqlPacksTilesWithASqliteIndex() throws Exception {
		String base = dir.resolve("sql").toString();
		GtmSQL.main(new String[] { "png", src.getPath(), base });
		// Seed 201 is level 2, row 0, tile 1.
		assertPixels(image(201), gidbTile(base, "2/0/1"));
	}

	@Test
	void gtmSql2RecompressesTilesAsJpeg() throws Exception {
		String base = dir.resolve("sql2").toString();
		GtmSQL2.main(new String[] { "png", "0.8", src.getPath(), base });
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(gidbTile(base, "2/1/1")));
		// JPEG is lossy, so only the decoded size is checked, not the pixels.
		assertEquals(List.of(8, 8), List.of(img.getWidth(), img.getHeight()));
		try(Connection c = DriverManager.getConnection("jdbc:sqlite:" + base + ".gidb");
				ResultSet rs = c.createStatement().executeQuery("select count(*) from sqlite_master where name = 'gtm_idx_idx'")){
			// The packer must also create the gtm_idx_idx index.
			assertEquals(1, rs.getInt(1));
		}
	}

	@Test
	void gtmServiceReadsTilesBack() throws Exception {
		GtmService service = new GtmService();
		service.open(pack);
		// A 16-byte buffer is smaller than any of these PNG tiles, so get() has to enlarge it.
		ExByteBuffer buffer = ExByteBuffer.allocateDirect(16);
		service.get("2/0/0", buffer);
		// get() leaves the position after the tile, so flip() is needed before reading it out.
		buffer.flip();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		String[] line = gidx("2/0/0");
		assertArrayEquals(read(pack + ".gtms", Long.parseLong(line[1]), Integer.parseInt(line[2])), bytes);
		// An unknown key raises an IOException instead of returning an empty buffer.
		IOException e = assertThrows(IOException.class, () -> service.get("9/9/9", buffer));
		assertTrue(e.getMessage().startsWith("GtmSerive data not found!"));
		service.close();
	}

	@Test
	void gtmServiceMainTakesItsBuiltInPathWithoutAnExtension() {
		// Passes only if main with no arguments returns without throwing.
		GtmService.main(new String[0]);
	}
}
