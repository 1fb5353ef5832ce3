/*
 * Holds fixed pieces of Compose UI for the camera configuration screen, each a composable lambda
 * that draws one Portuguese label, title, body text or icon. Lambdas with a RowScope receiver fit
 * button content slots, which lay out their children in a row. Receiverless lambdas fit slots such
 * as dialog titles, dialog bodies, text field labels and icon button content. None of them read
 * state or take parameters, so each one always draws the same output. No call order is needed
 * because any of them can be used on its own.
 */
package com.example.configuradorcameras

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SettingsBackupRestore
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdateAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each value is created once, so every recomposition passes the same lambda instance. A composable
 * that receives one of these sees an equal parameter each time instead of a new object. The object
 * holds no mutable state.
 */
object `ComposableSingletons$CameraConfigScreenKt` {

    /**
     * This accept and cancel pair sits next to the title "Câmera potencial encontrada" below it.
     * Every label uses the default text style, so it picks up the typography and color that the
     * enclosing button supplies.
     */
    internal val `lambda$941723752`: @Composable RowScope.() -> Unit =
        { Text("Sim, conectar") }

    internal val `lambda$_561374554`: @Composable RowScope.() -> Unit =
        { Text("Cancelar") }

    /**
     * Dialog titles use titleMedium and dialog bodies use bodyMedium. This keeps headings visually
     * separate from the explanation text beneath them.
     */
    internal val `lambda$375658433`: @Composable () -> Unit =
        { Text(text = "Câmera potencial encontrada", style = MaterialTheme.typography.titleMedium) }

    internal val `lambda$863733481`: @Composable RowScope.() -> Unit =
        { Text("Sim, configurar") }

    internal val `lambda$_639364825`: @Composable RowScope.() -> Unit =
        { Text("Cancelar") }

    /**
     * This titles the confirmation whose buttons are "Sim, configurar" and "Cancelar", declared
     * just above it.
     */
    internal val `lambda$297668162`: @Composable () -> Unit =
        { Text(text = "Câmera 2.0 sem atualização", style = MaterialTheme.typography.titleMedium) }

    internal val `lambda$785743210`: @Composable RowScope.() -> Unit =
        { Text("Sim, reiniciar") }

    internal val `lambda$_717355096`: @Composable RowScope.() -> Unit =
        { Text("Não agora") }

    /**
     * The "Sim, reiniciar" and "Não agora" pair above goes with this title. "Sim, reiniciar"
     * appears again further down as a separate instance for the reboot dialog.
     */
    internal val `lambda$219677891`: @Composable () -> Unit =
        { Text(text = "Configurações mínimas concluídas", style = MaterialTheme.typography.titleMedium) }

    /**
     * These three button labels ("Abrir Wi-Fi", "Atualizar", "Cancelar") have no title or body
     * declared next to them in this object.
     */
    internal val `lambda$1484883502`: @Composable RowScope.() -> Unit =
        { Text("Abrir Wi-Fi") }

    internal val `lambda$629762668`: @Composable RowScope.() -> Unit =
        { Text("Atualizar") }

    internal val `lambda$_873335638`: @Composable RowScope.() -> Unit =
        { Text("Cancelar") }

    internal val `lambda$551772397`: @Composable RowScope.() -> Unit =
        { Text("Sim, atualizar") }

    internal val `lambda$_951325909`: @Composable RowScope.() -> Unit =
        { Text("Não agora") }

    internal val `lambda$473782126`: @Composable RowScope.() -> Unit =
        { Text("Sim, reiniciar") }

    internal val `lambda$_1029316180`: @Composable RowScope.() -> Unit =
        { Text("Cancelar") }

    /**
     * The reboot dialog uses this title, the body text below it, and the "Sim, reiniciar" and
     * "Cancelar" labels above it.
     */
    internal val `lambda$_92283193`: @Composable () -> Unit =
        { Text(text = "Reiniciar câmera", style = MaterialTheme.typography.titleMedium) }

    /**
     * This body text names the remote command the action runs and the steps to reconnect
     * afterwards. Any change to how the reboot works needs a matching change to this wording.
     */
    internal val `lambda$_843832346`: @Composable () -> Unit =
        { Text(text = "Esta ação executa o comando reboot via SSH. Após o reinício, conecte-se novamente ao Wi-Fi da câmera e use o botão Reconectar do aplicativo. Se a câmera não possuir interruptor físico, mantenha o botão de ligar pressionado por 8 segundos para religá-la.", style = MaterialTheme.typography.bodyMedium) }

    internal val `lambda$395791855`: @Composable RowScope.() -> Unit =
        { Text("Formatar") }

    internal val `lambda$_1107306451`: @Composable RowScope.() -> Unit =
        { Text("Cancelar") }

    internal val `lambda$_170273464`: @Composable () -> Unit =
        { Text(text = "Formatar cartão de memória", style = MaterialTheme.typography.titleMedium) }

    /**
     * This is a receiverless text that fits a text field's label or placeholder inside the
     * formatting dialog. Nothing in this object checks what the user types.
     */
    internal val `lambda$_80423465`: @Composable () -> Unit =
        { Text("Digite FORMATAR") }

    internal val `lambda$317801584`: @Composable RowScope.() -> Unit =
        { Text("Sim, limpar") }

    internal val `lambda$_1185296722`: @Composable RowScope.() -> Unit =
        { Text("Cancelar") }

    internal val `lambda$_248263735`: @Composable () -> Unit =
        { Text(text = "Limpar configurações da câmera", style = MaterialTheme.typography.titleMedium) }

    /**
     * This is the body text of the settings-reset dialog, paired with the title above it and the
     * "Sim, limpar" and "Cancelar" labels.
     */
    internal val `lambda$_999812888`: @Composable () -> Unit =
        { Text(text = "Esta ação executa sysupgrade -n via SSH. A câmera será reiniciada e perderá as configurações atuais. Deseja continuar?", style = MaterialTheme.typography.bodyMedium) }

    internal val `lambda$_1217404712`: @Composable () -> Unit =
        { Text("Endereço IP") }

    internal val `lambda$435709377`: @Composable () -> Unit =
        { Text("OSD 1 (ponto)") }

    internal val `lambda$_1520437536`: @Composable () -> Unit =
        { Text("OSD 2 (câmera)") }

    /**
     * In this icon-and-text button content, the icon has a null contentDescription because the
     * text beside it already labels the button. The 4.dp end padding separates the icon from the
     * text inside the row.
     */
    internal val `lambda$_2109374969`: @Composable RowScope.() -> Unit =
        { Icon(imageVector = Icons.Filled.Settings, contentDescription = null, modifier = Modifier.padding(end = 4.dp)); Text("Aplicar Configurações") }

    /**
     * This icon has no text beside it, so its contentDescription "Atualizar imagem" is the only
     * accessible label. An identical lambda appears further down as a separate instance.
     */
    internal val `lambda$_1678706192`: @Composable () -> Unit =
        { Icon(Icons.Filled.Refresh, "Atualizar imagem") }

    internal val `lambda$_661773557`: @Composable () -> Unit =
        { Text("Senha de administrador") }

    internal val `lambda$_82224287`: @Composable RowScope.() -> Unit =
        { Text("Desbloquear") }

    internal val `lambda$_1590576997`: @Composable RowScope.() -> Unit =
        { Text("Bloquear") }

    internal val `lambda$_2032111020`: @Composable () -> Unit =
        { Text("Endereço IP da câmera") }

    internal val `lambda$_1228867445`: @Composable () -> Unit =
        { Text("Tempo Wi-Fi (s)") }

    internal val `lambda$1718208554`: @Composable RowScope.() -> Unit =
        { Text("Aplicar tempo Wi-Fi") }

    internal val `lambda$_477557428`: @Composable () -> Unit =
        { Text("SSID / UID") }

    /**
     * This short receiverless text can be placed in a text field slot next to the "SSID / UID"
     * label above it.
     */
    internal val `lambda$2125799771`: @Composable () -> Unit =
        { Text("FTR-") }

    internal val `lambda$_649318175`: @Composable RowScope.() -> Unit =
        { Text("Aplicar SSID") }

    internal val `lambda$_149450168`: @Composable () -> Unit =
        { Text("Bitrate personalizado (kbps)") }

    internal val `lambda$101991842`: @Composable RowScope.() -> Unit =
        { Text("Aplicar bitrate") }

    internal val `lambda$_173020289`: @Composable () -> Unit =
        { Text("FPS personalizado") }

    internal val `lambda$853301859`: @Composable RowScope.() -> Unit =
        { Text("Aplicar FPS") }

    internal val `lambda$_1868481912`: @Composable RowScope.() -> Unit =
        { Text("Verificar atualizações") }

    internal val `lambda$_1989101249`: @Composable RowScope.() -> Unit =
        { Text("Atualizar agora") }

    internal val `lambda$1604611876`: @Composable RowScope.() -> Unit =
        { Text("Aplicar ajustes avançados") }

    /**
     * The firmware, reboot and reset buttons all follow the same pattern of a decorative icon with
     * a 4.dp gap followed by the label text.
     */
    internal val `lambda$_918807810`: @Composable RowScope.() -> Unit =
        { Icon(imageVector = Icons.Filled.SystemUpdateAlt, contentDescription = null, modifier = Modifier.padding(end = 4.dp)); Text("Iniciar atualização de firmware") }

    internal val `lambda$_1667822923`: @Composable RowScope.() -> Unit =
        { Icon(imageVector = Icons.Filled.PowerSettingsNew, contentDescription = null, modifier = Modifier.padding(end = 4.dp)); Text("Reiniciar câmera") }

    internal val `lambda$1790349430`: @Composable RowScope.() -> Unit =
        { Icon(imageVector = Icons.Filled.SettingsBackupRestore, contentDescription = null, modifier = Modifier.padding(end = 4.dp)); Text("Limpar configurações da câmera") }

    internal val `lambda$_463137083`: @Composable () -> Unit =
        { Icon(Icons.Filled.Refresh, "Atualizar imagem") }

    /**
     * Unlike the buttons above it, this icon and the one that follows set a contentDescription
     * even though a text label follows each of them.
     */
    internal val `lambda$2028669613`: @Composable RowScope.() -> Unit =
        { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar", modifier = Modifier.padding(end = 4.dp)); Text("Voltar") }

    internal val `lambda$841332456`: @Composable RowScope.() -> Unit =
        { Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Atualizar", modifier = Modifier.padding(end = 4.dp)); Text("Atualizar") }

    internal val `lambda$363038201`: @Composable RowScope.() -> Unit =
        { Text("Formatar cartão de memória") }

    /**
     * This icon-only content uses "Abrir gravação" as its accessible label.
     */
    internal val `lambda$967135626`: @Composable () -> Unit =
        { Icon(Icons.Filled.PlayArrow, "Abrir gravação") }

    /**
     * This is the last button content, a camera icon followed by the text "Capturar foto", using
     * the same 4.dp spacing as the other icon buttons.
     */
    internal val `lambda$248155074`: @Composable RowScope.() -> Unit =
        { Icon(imageVector = Icons.Filled.CameraAlt, contentDescription = null, modifier = Modifier.padding(end = 4.dp)); Text("Capturar foto") }
}
