/*
 * Holds ready-made composable content blocks (button labels, headings, icon-and-text rows and two
 * centered title cards) as fields of a single object. Each block takes no parameters and reads
 * only constant strings and the current MaterialTheme, so one stored instance can be passed
 * wherever that content is needed. Blocks typed with a RowScope receiver can only be invoked
 * inside a row-scoped content slot, those with ColumnScope inside a column-scoped slot, and the
 * plain ones anywhere a no-argument composable is accepted. One block, the close-map surface,
 * composes another field of the same object as its content.
 */
package com.example.configuradorcameras

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Object property initializers run once, on first access to the object, so every read of a field
 * returns the same lambda instance.
 */
internal object ComposableSingletonsUnifiedFratarAppKt {
    /**
     * Styled with titleMedium from whichever MaterialTheme encloses the call site, not a fixed
     * font size.
     */
    val lambda_1768370255: @Composable () -> Unit = {
        Text(
            "Nova versão disponível",
            style = MaterialTheme.typography.titleMedium
        )
    }

    val lambda1049494122: @Composable RowScope.() -> Unit = {
        Text("Atualizar agora")
    }

    val lambda_1798892308: @Composable RowScope.() -> Unit = {
        Text("Depois")
    }

    /**
     * The icon gets a null contentDescription because the text next to it already names the
     * action; the 8dp spacer separates icon from label.
     */
    val lambda896796994: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.CloudSync, contentDescription = null)

        Spacer(modifier = Modifier.width(8.dp))

        Text("Gerenciar Projetos")
    }

    /**
     * The inner Column fills whatever size the surrounding slot gives it and centers both texts on
     * both axes, so the card's size is set entirely by the caller.
     */
    val lambda_1303967603: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "Conectar Camera",
                style = MaterialTheme.typography.titleLarge
            )

            Spacer(modifier = Modifier.height(8.dp))

            // onSurfaceVariant renders the subtitle in a muted colour under the titleLarge
            // heading.
            Text(
                "Acesso direto ao configurador",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * Same layout as the camera card above, only the two strings differ; a change to one card's
     * spacing must be copied to the other by hand.
     */
    val lambda950324588: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "Pesquisa CCV",
                style = MaterialTheme.typography.titleLarge
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                "Gerenciar pontos de pesquisa",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * This back-arrow row has identical content in two other fields; each field is a separate
     * instance, so editing one leaves the others unchanged.
     */
    val lambda465780941: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)

        Spacer(modifier = Modifier.width(4.dp))

        Text("Voltar")
    }

    val lambda346179678: @Composable RowScope.() -> Unit = {
        Text("Continuar")
    }

    val lambda950269084: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)

        Spacer(modifier = Modifier.width(4.dp))

        Text("Voltar")
    }

    /**
     * Uses end padding on the icon rather than a Spacer to open the 4dp gap before the label.
     */
    val lambda_758217749: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Filled.Add,
            contentDescription = null,
            modifier = Modifier.padding(end = 4.dp)
        )

        Text("Adicionar Novo Ponto")
    }

    /**
     * Unlike the icons that sit beside text, this one stands alone, so it carries its own content
     * description; it is sized to 32dp and tinted with the theme's primary colour.
     */
    val lambda_1499972522: @Composable () -> Unit = {
        Icon(
            Icons.Filled.LocationOn,
            "Ver no mapa",
            Modifier.size(32.dp),
            MaterialTheme.colorScheme.primary
        )
    }

    val lambda_1298867800: @Composable RowScope.() -> Unit = {
        Text("Instalação")
    }

    val lambda75502827: @Composable RowScope.() -> Unit = {
        Text("Troca bateria")
    }

    val lambda_1524329644: @Composable RowScope.() -> Unit = {
        Text("Retirada")
    }

    val lambda_1016012058: @Composable RowScope.() -> Unit = {
        Text("Registrar ocorrência")
    }

    val lambda_282556704: @Composable RowScope.() -> Unit = {
        Text("Fechar")
    }

    val lambda1746391673: @Composable () -> Unit = {
        Text("Nome do Ponto")
    }

    val lambda_426003998: @Composable () -> Unit = {
        Text("Local")
    }

    val lambda_1508743214: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    val lambda244184063: @Composable RowScope.() -> Unit = {
        Text("Adicionar")
    }

    /**
     * The 8dp padding enlarges the area around the close icon inside the surface that wraps it.
     */
    val lambda_1047284053: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "Fechar mapa", Modifier.padding(8.dp))
    }

    /**
     * The reference to lambda_1047284053 sits inside this lambda's body, so it is read only when
     * the block composes, after the object has finished initializing; declaration order of the two
     * fields does not matter.
     */
    val lambda_1298511344: @Composable () -> Unit = {
        Surface(
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 2.dp,
            content = ComposableSingletonsUnifiedFratarAppKt.lambda_1047284053
        )
    }

    val lambda922211599: @Composable RowScope.() -> Unit = {
        Text("Instalação")
    }

    /**
     * maxLines = 1 keeps this label on a single line; the Instalação and Registrar ocorrência
     * labels beside it set no limit and may wrap.
     */
    val lambda_40010123: @Composable RowScope.() -> Unit = {
        Text("Troca bateria", maxLines = 1)
    }

    val lambda640736492: @Composable RowScope.() -> Unit = {
        Text("Retirada", maxLines = 1)
    }

    val lambda_799131759: @Composable RowScope.() -> Unit = {
        Text("Registrar ocorrência")
    }

    val lambda_1448554660: @Composable RowScope.() -> Unit = {
        Text("Fechar")
    }

    val lambda1535815209: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)

        Spacer(modifier = Modifier.width(4.dp))

        Text("Voltar")
    }

    val lambda1957422100: @Composable RowScope.() -> Unit = {
        Text("Concluído")
    }

    val lambda560025692: @Composable RowScope.() -> Unit = {
        Text("Atualizar")
    }

    val lambda74528136: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    val lambda2117931270: @Composable RowScope.() -> Unit = {
        Text("Validar")
    }
}
