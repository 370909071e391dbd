/*
 * Checks that Installer.friendly turns exceptions, bare or wrapped in ExecutionException, into
 * user messages, and that Installer.megabytes formats a byte count.
 */
package com.elterio.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.AccessDeniedException;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class InstallerTest {

    private static final String NO_PERMISSION = "Sem permissão para gravar nessa pasta. Escolha outra pasta.";

    @Test
    void friendlyTranslatesErrors() {
        String offline = Installer.friendly(new ExecutionException(new UnknownHostException("site")));
        assertTrue(offline.startsWith("Sem conexão com ") && offline.endsWith("Confira sua internet e tente de novo."),
                offline);
        assertEquals(NO_PERMISSION, Installer.friendly(new ExecutionException(new AccessDeniedException("/opt"))));
        // A plain IOException whose text says access is denied gets the same permission message as
        // an AccessDeniedException.
        assertEquals(NO_PERMISSION, Installer.friendly(new IOException("C:\\Jogos: Access is denied")));
        assertEquals("Erro inesperado: IOException", Installer.friendly(new IOException()));
        // 5242880 bytes is 5 × 1048576, printed with one decimal and a comma as the separator.
        assertEquals("5,0 MB", Installer.megabytes(5242880));
    }
}
