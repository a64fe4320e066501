package app.compat;

/**
 * Exceção de tempo de execução para mensagens com campos obrigatórios ausentes ou operações canceladas.
 */
public class UninitializedMessageException extends RuntimeException {
    public UninitializedMessageException() {
        super(
                "Message was missing required fields.  (Lite runtime could not determine which "
                        + "fields were missing).");
    }

    /**
     * For example (null, 1) gives the cancel text, while (null, 3) leaves the message null.
     */
    public UninitializedMessageException(String name, int kind) {
        // fora do tipo 3, uma mensagem nula vira a mensagem padrão de cancelamento
        super(kind != 3 && name == null
                ? "The operation has been canceled."
                : name);
    }
}
