/*
 * Runs DaoMaker's main in a separate JVM on the test's classpath, with a temporary folder as its
 * working directory. Afterwards it checks the schema version in the generated DaoMaster and that
 * the expected entity and DAO files exist.
 */
package rd.com.rdlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs DaoMaker's main as its users do: from a folder holding its output directory. */
public class DaoMakerTest {
    private static final String OUT = "F:\\AndroidProject\\Automat0418\\Automat_0823\\Automat\\app\\src\\main\\java-gen";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void generatesEntitiesAndDaosOfItsSchema() throws Exception {
        Path dir = tmp.getRoot().toPath();
        // Resolved against the temporary folder, which is also the child's working directory, so
        // the output directory exists where the generator writes.
        Path out = Files.createDirectories(dir.resolve(OUT));
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), DaoMaker.class.getName())
                .directory(dir.toFile()).inheritIO().start();
        // Waits up to 60 s; a run that hangs fails here, and a non-zero exit fails on the next
        // line.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        String master = new String(Files.readAllBytes(out.resolve("com/rd/db/dao/DaoMaster.java")), StandardCharsets.UTF_8);
        assertTrue(master.contains("SCHEMA_VERSION = 12"));
        for (String f : new String[]{"entity/Goods.java", "entity/ADDetail.java", "dao/GoodsDao.java",
                "dao/ADDetailDao.java", "dao/CashOrderDao.java", "dao/GoodsDescriptionDao.java"}) {
            assertTrue(f, Files.exists(out.resolve("com/rd/db/" + f)));
        }
    }
}
