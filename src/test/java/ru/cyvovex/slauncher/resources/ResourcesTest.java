/*
 * Tests the resource layer against a temporary home directory: a compressed runtime's URL,
 * extraction and validity checks, CompressedUtils extraction of zip and tar.gz archives, and
 * ResourceMapper's saving and reloading of path-to-number entries. setUp points user.home at the
 * JUnit temporary directory before building the DirProvider, so the paths the code under test
 * derives from the persistence dir "store" land there. The zip helper builds single-entry archives
 * whose content equals the entry name, so an assertion can check both where a file landed and what
 * it holds.
 */
package ru.cyvovex.slauncher.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rauschig.jarchivelib.ArchiverFactory;

import ru.cyvovex.bootstrap.service.resource.BootstrapResourcesFactory;
import ru.cyvovex.slauncher.http.environment.impl.SLauncherHttpEnvironment;
import ru.cyvovex.slauncher.model.resource.ResourceModel;
import ru.cyvovex.slauncher.resources.exception.ResourceException;
import ru.cyvovex.slauncher.resources.mapper.ResourceMapper;
import ru.cyvovex.slauncher.resources.provider.DirEnvironment;
import ru.cyvovex.slauncher.resources.provider.DirProvider;
import ru.cyvovex.slauncher.resources.type.ResourceCompressedRuntime;
import ru.cyvovex.slauncher.resources.util.CompressedUtils;

class ResourcesTest {

    @TempDir
    Path home;
    DirProvider dirProvider;

    @BeforeEach
    void setUp() {
        // This has to run before the DirProvider is built; the runtime test expects the extracted
        // files under home/store.
        System.setProperty("user.home", home.toString());
        dirProvider = new DirProvider(DirEnvironment.builder().persistenceDir("store").build());
    }

    @Test
    void runtimeIsInvalidUntilExtractedAndAgainWhenItsHashOrFilesChange() throws Exception {
        final BootstrapResourcesFactory factory = new BootstrapResourcesFactory(new SLauncherHttpEnvironment("1", "test"), dirProvider);
        final ResourceModel model = new ResourceModel();
        model.setName("JRE.zip");
        // The %slauncher-backend% placeholder is replaced by the backend's address, as the URL
        // assertion below shows.
        model.setUrl("%slauncher-backend%/files/JRE.zip");
        model.setPath("runtime");
        model.setHash("a1");
        final ResourceCompressedRuntime runtime = new ResourceCompressedRuntime(factory, model, "17");
        assertEquals("https://slauncher.simpleminecraft.ru/files/JRE.zip", runtime.getUrl());
        assertTrue(runtime.isInvalid(), "nothing recorded");

        // The archive is written at the runtime's own download path, where extract() looks for it;
        // its one entry jre/bin/java lands under store/runtime.
        zip(runtime.getPath(), "jre/bin/java");
        runtime.extract();
        final Path java = home.resolve("store/runtime/jre/bin/java");
        assertFalse(Files.exists(runtime.getPath()), "the archive is deleted");
        assertFalse(runtime.isInvalid());
        // The executable is the java binary found inside the extracted tree.
        assertEquals(java, runtime.getExecutableBinary());

        model.setHash("b2");
        // A new runtime made from the same model with hash b2 is invalid, so what extraction
        // recorded only holds for the hash it was made with.
        assertTrue(new ResourceCompressedRuntime(factory, model, "17").isInvalid(), "other hash");
        Files.writeString(java, "other size");
        // Rewriting the file with a different length invalidates the already-extracted runtime, so
        // the check compares file sizes as well as the hash.
        assertTrue(runtime.isInvalid(), "other size");
        Files.delete(java);
        assertTrue(runtime.isInvalid(), "missing file");
        // Once the binary is gone, getExecutableBinary throws ResourceException rather than
        // returning the missing path.
        assertThrows(ResourceException.class, runtime::getExecutableBinary);
    }

    @Test
    void extractsZipAndTarGzAndRefusesEntriesOutsideTheTarget() throws Exception {
        final Path zip = zip(home.resolve("a.zip"), "root/bin/java");
        CompressedUtils.extract(zip, home.resolve("zip"));
        assertEquals("root/bin/java", Files.readString(home.resolve("zip/root/bin/java")));

        // Tar-gzips the directory extracted above into an archive under home; the assertion below
        // shows the entries are stored relative to that directory, so root/bin/java comes back at
        // the same place.
        final Path tarGz = ArchiverFactory.createArchiver("tar", "gz").create("b", home.toFile(), home.resolve("zip").toFile()).toPath();
        CompressedUtils.extract(tarGz, home.resolve("tar"));
        assertEquals("root/bin/java", Files.readString(home.resolve("tar/root/bin/java")));

        final Path evil = zip(home.resolve("evil.zip"), "../outside");
        // The entry ../outside would resolve beside the target directory, so extraction throws and
        // nothing is written to home/outside.
        assertThrows(ResourceException.class, () -> CompressedUtils.extract(evil, home.resolve("evil")));
        assertFalse(Files.exists(home.resolve("outside")));
        // An archive file that does not exist also gives ResourceException, not an IOException.
        assertThrows(ResourceException.class, () -> CompressedUtils.extract(home.resolve("missing.zip"), home));
    }

    @Test
    void mapperReadsBackWhatItWroteAndNothingFromBrokenJson() throws Exception {
        // The name runtime-17 picks the mapper's file on disk, so the second mapper below with the
        // same name reads what this one writes.
        final ResourceMapper mapper = new ResourceMapper(dirProvider, "runtime-17");
        final Path file = home.resolve("file");
        mapper.put(file, 42L);
        mapper.writeToDisk();

        final ResourceMapper read = new ResourceMapper(dirProvider, "runtime-17");
        read.readFromDisk();
        assertTrue(read.contains(file, 42));
        // contains matches the stored value as well as the path: 42 was stored and 43 was not.
        assertFalse(read.contains(file, 43));

        Files.writeString(read.getPath(), "{broken");
        // Broken JSON leaves the mapper with no entries instead of throwing, and it also drops the
        // entry that was read before.
        read.readFromDisk();
        assertTrue(read.getEntries().isEmpty());
    }

    // A zip archive whose one entry holds its own name
    private static Path zip(final Path archive, final String entry) throws IOException {
        // try-with-resources closes the stream, which writes the zip's central directory before
        // the path is returned; without it the archive could not be read.
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(Files.newOutputStream(archive))) {
            zipOutputStream.putNextEntry(new ZipEntry(entry));
            zipOutputStream.write(entry.getBytes(StandardCharsets.UTF_8));
        }
        return archive;
    }
}
