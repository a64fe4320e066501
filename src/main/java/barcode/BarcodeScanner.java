package barcode;

import android.content.Context;
import android.view.ViewGroup;

import kotlinx.coroutines.Job;

/**
 * Interface representando uma implementação de scanner de código de barras/qr code.
 *
 * Uma implementação de BarcodeScanner espera um layout inflado que bate com {@link BarcodeScanner#getLayoutId()}
 *
 * Uso típico:
 *
 * prepareScanner()
 * setListener()
 * start()
 * pause()
 */
public interface BarcodeScanner {
    /**
     * Prepara o scanner para uso. Por exemplo, pode-se obter e configurar as views de forma que sejam
     * usadas no start().
     * @param context contexto do caller
     * @param root ViewGroup que bate com o layout retornado por getLayoutId()
     */
    void prepareScanner(Context context, ViewGroup root);

    /**
     * Acessa o scanner.
     */
    boolean start();

    /**
     * Libera o scanner para outros usos, parando o processamento. Faça as checagens necessárias.
     */
    void pause();

    /**
     * Pede para o scanner liberar seus recursos.
     * @param context contexto do caller
     */
    void release(Context context);

    /**
     * Configura o listener usado pelo scanner. Listeners podem ser reconfigurados por outros usos
     * depois de um pause().
     * @param scanListener listener
     */
    void setListener(ScanListener scanListener);

    /**
     * Checa se há um flash disponível no dispositivo.
     */
    boolean hasFlash();

    /**
     * Checa se a lanterna está ligada.
     */
    boolean isTorchOn();

    /**
     * Liga ou desliga a lanterna.
     */
    void toggleTorch();

    /**
     * Obtém o identificador do layout que será inflado pro uso do scanner.
     * @return id do layout
     */
    int getLayoutId();

    /**
     * Obtém nome do leitor de código usado nesta implementação.
     * @return nome do leitor
     */
    String getReaderName();

    /**
     * Checa se o scanner é o padrão.
     * @param context contexto do caller
     */
    boolean isDefaultScanner(Context context);

    /**
     * Interface utilizada para comunicar eventos entre o scanner e um listener.
     */
    interface ScanListener {
        /**
         * Chamado quando um resultado do scanner é considerado positivo.
         *
         * @param decodedData informações decodificadas do QrCode, retornadas na forma de um ou mais
         *                    fluxos de bytes.
         * @return o resultado do processamento dos dados.
         */
        Job onResult(byte[]... decodedData);

        /**
         * Informa que possíveis pontos de um código foram detectados.
         */
        void onPossibleResults();
    }
}
