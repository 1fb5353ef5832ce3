// Stand-in for the camera's (OpenIPC) shell: the in-memory state of one camera and a small
// interpreter of the shell commands the app sends over SSH and through the web interface. It is
// used by CameraStandIn, which serves it on loopback.
package com.example.configuradorcameras.stubs

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The camera's state: Majestic settings (what cli -s sets and cli -g reads), the U-Boot
 * environment, a file system of files and folders, the running services and the clock offset.
 */
class CameraDeviceState(
    defaultConfig: Map<String, String>,
    ubootEnv: Map<String, String>,
    files: Map<String, ByteArray>,
    directories: List<String>,
) {
    private val defaultConfig = defaultConfig.toMap()
    val config = defaultConfig.toMutableMap()
    val env = ubootEnv.toMutableMap()
    val files = sortedMapOf<String, ByteArray>()
    val dirs = sortedSetOf("/")
    val running = mutableSetOf("majestic")
    var clockOffsetMillis = 0L
    var majesticReloads = 0
    var reboots = 0

    // Factory reset keeps the SD card and /tmp, and restores everything else.
    private val factoryFiles: Map<String, ByteArray>
    private val factoryDirs: Set<String>

    init {
        files.forEach { (path, bytes) -> putFile(path, bytes) }
        directories.forEach { mkdirs(it) }
        factoryFiles = this.files.toMap()
        factoryDirs = dirs.toSet()
    }

    fun putFile(path: String, bytes: ByteArray) {
        val normalized = normalizePath(path)
        mkdirs(parentOf(normalized))
        files[normalized] = bytes
    }

    fun mkdirs(path: String) {
        var current = normalizePath(path)
        while (current != "/") {
            dirs.add(current)
            current = parentOf(current)
        }
    }

    fun isDir(path: String) = normalizePath(path) in dirs

    fun isFile(path: String) = normalizePath(path) in files

    fun children(dir: String): List<Pair<String, Boolean>> {
        val prefix = if (dir == "/") "/" else "$dir/"
        val names = sortedMapOf<String, Boolean>()
        dirs.filter { it.startsWith(prefix) && it != dir && '/' !in it.removePrefix(prefix) }
            .forEach { names[it.removePrefix(prefix)] = true }
        files.keys.filter { it.startsWith(prefix) && '/' !in it.removePrefix(prefix) }
            .forEach { names[it.removePrefix(prefix)] = false }
        return names.map { it.key to it.value }
    }

    fun removeTree(path: String) {
        val prefix = "$path/"
        files.keys.removeAll { it == path || it.startsWith(prefix) }
        dirs.removeAll { it == path || it.startsWith(prefix) }
    }

    fun factoryReset() {
        config.clear()
        config.putAll(defaultConfig)
        val kept = { p: String -> p.startsWith("/mnt/") || p.startsWith("/tmp/") }
        files.keys.removeAll { !kept(it) }
        dirs.removeAll { !kept(it) }
        files.putAll(factoryFiles.filterKeys { !kept(it) })
        dirs.addAll(factoryDirs.filter { !kept(it) })
    }

    companion object {
        fun normalizePath(path: String): String {
            val parts = ArrayDeque<String>()
            path.split('/').forEach { part ->
                when (part) {
                    "", "." -> Unit
                    ".." -> parts.removeLastOrNull()
                    else -> parts.addLast(part)
                }
            }
            return "/" + parts.joinToString("/")
        }

        fun parentOf(path: String): String = normalizePath(path).substringBeforeLast('/').ifEmpty { "/" }
    }
}

/**
 * Interprets command lines of the shapes the app uses: words with single or double quotes,
 * commands joined by ";", "&&" and "||" (or newlines), output redirected with ">", and the
 * commands cli, cat, printf, echo, test/[, ls, rm, mkdir, date, killall, reboot, sysupgrade,
 * fw_printenv, fw_setenv and scripts found in the file system (init.d style start/stop/restart).
 */
class CameraShell(private val state: CameraDeviceState) {

    private sealed class Token {
        data class Word(val text: String) : Token()
        data class Op(val op: String) : Token()
    }

    private class Simple(val words: List<String>, val redirect: String?)

    /** Runs a command line; stdin is read only by a command that needs it. Returns the exit status. */
    fun run(line: String, stdin: () -> ByteArray, out: OutputStream, err: OutputStream): Int {
        synchronized(state) { return runLocked(line, stdin, out, err) }
    }

    private fun runLocked(line: String, stdin: () -> ByteArray, out: OutputStream, err: OutputStream): Int {
        val tokens = try {
            tokenize(line)
        } catch (e: IllegalArgumentException) {
            err.write("sh: ${e.message}\n".toByteArray())
            return 2
        }
        var status = 0
        var connector = ";"
        var current = mutableListOf<Token>()
        val pipeline = mutableListOf<Pair<String, List<Token>>>()
        for (token in tokens) {
            if (token is Token.Op && token.op in setOf(";", "&&", "||")) {
                if (current.isNotEmpty()) pipeline += connector to current
                connector = token.op
                current = mutableListOf()
            } else {
                current += token
            }
        }
        if (current.isNotEmpty()) pipeline += connector to current
        for ((join, commandTokens) in pipeline) {
            if (join == "&&" && status != 0) continue
            if (join == "||" && status == 0) continue
            status = runSimple(parseSimple(commandTokens, err) ?: return 2, stdin, out, err)
            out.flush()
            err.flush()
        }
        return status
    }

    private fun tokenize(line: String): List<Token> {
        val tokens = mutableListOf<Token>()
        val word = StringBuilder()
        var inWord = false
        var i = 0
        fun endWord() {
            if (inWord) tokens += Token.Word(word.toString())
            word.clear()
            inWord = false
        }
        while (i < line.length) {
            val c = line[i]
            when {
                c == '\'' -> {
                    val end = line.indexOf('\'', i + 1)
                    require(end >= 0) { "unterminated quoted string" }
                    word.append(line, i + 1, end)
                    inWord = true
                    i = end
                }
                c == '"' -> {
                    i++
                    while (i < line.length && line[i] != '"') {
                        if (line[i] == '\\' && i + 1 < line.length && line[i + 1] in "\\$`\"\n") i++
                        word.append(line[i])
                        i++
                    }
                    require(i < line.length) { "unterminated quoted string" }
                    inWord = true
                }
                c == '\\' && i + 1 < line.length -> {
                    word.append(line[i + 1])
                    inWord = true
                    i++
                }
                c == ' ' || c == '\t' -> endWord()
                c == '\n' || c == ';' -> {
                    endWord()
                    tokens += Token.Op(";")
                }
                line.startsWith("&&", i) || line.startsWith("||", i) -> {
                    endWord()
                    tokens += Token.Op(line.substring(i, i + 2))
                    i++
                }
                c == '>' -> {
                    endWord()
                    tokens += Token.Op(">")
                }
                c == '|' || c == '&' || c == '<' -> throw IllegalArgumentException("'$c' is not supported")
                else -> {
                    word.append(c)
                    inWord = true
                }
            }
            i++
        }
        endWord()
        return tokens
    }

    private fun parseSimple(tokens: List<Token>, err: OutputStream): Simple? {
        val words = mutableListOf<String>()
        var redirect: String? = null
        var i = 0
        while (i < tokens.size) {
            when (val token = tokens[i]) {
                is Token.Word -> words += token.text
                is Token.Op -> {
                    val target = tokens.getOrNull(i + 1) as? Token.Word
                    if (target == null) {
                        err.write("sh: syntax error: unexpected ${token.op}\n".toByteArray())
                        return null
                    }
                    redirect = target.text
                    i++
                }
            }
            i++
        }
        return Simple(words, redirect)
    }

    private fun runSimple(command: Simple, stdin: () -> ByteArray, out: OutputStream, err: OutputStream): Int {
        if (command.words.isEmpty()) return 0
        val target = command.redirect?.let { CameraDeviceState.normalizePath(it) }
        if (target != null && !state.isDir(CameraDeviceState.parentOf(target))) {
            err.write("sh: can't create ${command.redirect}: nonexistent directory\n".toByteArray())
            return 1
        }
        val sink = if (target != null) ByteArrayOutputStream() else out
        val status = execute(command.words, stdin, sink, err)
        if (target != null) {
            state.putFile(target, (sink as ByteArrayOutputStream).toByteArray())
        }
        return status
    }

    private fun execute(words: List<String>, stdin: () -> ByteArray, out: OutputStream, err: OutputStream): Int {
        val name = words[0]
        val args = words.drop(1)
        fun fail(message: String, status: Int = 1): Int {
            err.write("$message\n".toByteArray())
            return status
        }
        fun print(text: String) = out.write(text.toByteArray())
        return when (name) {
            "cli" -> when {
                args.size == 2 && args[0] == "-g" ->
                    state.config[args[1]]?.let { print("$it\n"); 0 } ?: fail("cli: key ${args[1]} not found")
                args.size == 3 && args[0] == "-s" -> {
                    state.config[args[1]] = args[2]
                    0
                }
                else -> fail("usage: cli -g KEY | cli -s KEY VALUE")
            }
            "cat" -> {
                if (args.isEmpty()) {
                    out.write(stdin())
                    return 0
                }
                var status = 0
                for (arg in args) {
                    val bytes = state.files[CameraDeviceState.normalizePath(arg)]
                    if (bytes == null) status = fail("cat: can't open '$arg': No such file or directory") else out.write(bytes)
                }
                status
            }
            "printf" -> {
                if (args.isEmpty()) return fail("printf: usage: printf FORMAT [ARGUMENT]...")
                print(formatPrintf(args[0], args.drop(1)))
                0
            }
            "echo" -> {
                print(args.joinToString(" ") + "\n")
                0
            }
            "test", "[" -> {
                val operands = if (name == "[") {
                    if (args.lastOrNull() != "]") return fail("[: missing ]", 2)
                    args.dropLast(1)
                } else {
                    args
                }
                evaluateTest(operands) ?: fail("$name: syntax error", 2)
            }
            "ls" -> listFiles(args, out, err)
            "rm" -> remove(args, err)
            "mkdir" -> {
                val parents = "-p" in args
                var status = 0
                for (arg in args.filter { !it.startsWith("-") }) {
                    val path = CameraDeviceState.normalizePath(arg)
                    when {
                        state.isDir(path) && !parents -> status = fail("mkdir: can't create directory '$arg': File exists")
                        state.isFile(path) -> status = fail("mkdir: can't create directory '$arg': File exists")
                        !parents && !state.isDir(CameraDeviceState.parentOf(path)) ->
                            status = fail("mkdir: can't create directory '$arg': No such file or directory")
                        else -> state.mkdirs(path)
                    }
                }
                status
            }
            "date" -> {
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                if (args.size == 2 && args[0] == "-s") {
                    val target = runCatching { format.parse(args[1])!!.time }.getOrNull()
                        ?: return fail("date: invalid date '${args[1]}'")
                    state.clockOffsetMillis = target - System.currentTimeMillis()
                }
                val display = SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                print(display.format(System.currentTimeMillis() + state.clockOffsetMillis) + "\n")
                0
            }
            "killall" -> {
                val signal = args.firstOrNull { it.startsWith("-") }?.removePrefix("-")
                val process = args.lastOrNull { !it.startsWith("-") } ?: return fail("usage: killall [-SIG] NAME")
                when {
                    process !in state.running -> fail("killall: $process: no process killed")
                    signal == "HUP" || signal == "1" -> {
                        if (process == "majestic") state.majesticReloads++
                        0
                    }
                    else -> {
                        state.running.remove(process)
                        0
                    }
                }
            }
            "reboot" -> {
                state.reboots++
                state.running.clear()
                state.running.add("majestic")
                0
            }
            "sysupgrade" -> sysupgrade(args, out, err)
            "fw_printenv" -> {
                val valueOnly = "-n" in args
                val keys = args.filter { it != "-n" }
                var status = 0
                for (key in keys) {
                    val value = state.env[key]
                    if (value == null) status = fail("## Error: \"$key\" not defined") else print(if (valueOnly) "$value\n" else "$key=$value\n")
                }
                status
            }
            "fw_setenv" -> {
                if (args.isEmpty()) return fail("usage: fw_setenv NAME [VALUE]")
                if (args.size == 1) state.env.remove(args[0]) else state.env[args[0]] = args.drop(1).joinToString(" ")
                0
            }
            else -> runScript(name, args, out, err)
        }
    }

    // Repeats the format while arguments remain, as printf does; supports %s, %d, %% and \n, \t, \\.
    private fun formatPrintf(format: String, args: List<String>): String {
        val result = StringBuilder()
        var index = 0
        do {
            var i = 0
            while (i < format.length) {
                val c = format[i]
                if (c == '\\' && i + 1 < format.length) {
                    when (format[i + 1]) {
                        'n' -> result.append('\n')
                        't' -> result.append('\t')
                        '\\' -> result.append('\\')
                        else -> result.append(c).append(format[i + 1])
                    }
                    i += 2
                } else if (c == '%' && i + 1 < format.length) {
                    when (format[i + 1]) {
                        '%' -> result.append('%')
                        's', 'd' -> result.append(args.getOrElse(index++) { "" })
                        else -> result.append(c).append(format[i + 1])
                    }
                    i += 2
                } else {
                    result.append(c)
                    i++
                }
            }
        } while (index in 1 until args.size)
        return result.toString()
    }

    private fun evaluateTest(operands: List<String>): Int? {
        val truth = when {
            operands.size == 2 && operands[0] == "-f" -> state.isFile(operands[1])
            operands.size == 2 && operands[0] == "-d" -> state.isDir(operands[1])
            else -> return null
        }
        return if (truth) 0 else 1
    }

    private fun listFiles(args: List<String>, out: OutputStream, err: OutputStream): Int {
        val markDirs = args.any { it.startsWith("-") && 'p' in it }
        val paths = args.filter { !it.startsWith("-") }.ifEmpty { listOf("/") }
        var status = 0
        for (arg in paths) {
            val path = CameraDeviceState.normalizePath(arg)
            when {
                state.isDir(path) -> state.children(path).forEach { (child, isDir) ->
                    out.write((child + (if (isDir && markDirs) "/" else "") + "\n").toByteArray())
                }
                state.isFile(path) -> out.write("$arg\n".toByteArray())
                else -> {
                    err.write("ls: $arg: No such file or directory\n".toByteArray())
                    status = 1
                }
            }
        }
        return status
    }

    // A trailing "*" is expanded to the entries of its folder, as the shell would.
    private fun remove(args: List<String>, err: OutputStream): Int {
        val flags = args.filter { it.startsWith("-") }.joinToString("")
        val recursive = 'r' in flags
        val force = 'f' in flags
        val targets = args.filter { !it.startsWith("-") }.flatMap { arg ->
            if (arg.endsWith("/*")) {
                val dir = CameraDeviceState.normalizePath(arg.removeSuffix("/*"))
                state.children(dir).map { (child, _) -> CameraDeviceState.normalizePath("$dir/$child") }
            } else {
                listOf(CameraDeviceState.normalizePath(arg))
            }
        }
        var status = 0
        for (path in targets) {
            when {
                state.isFile(path) -> state.files.remove(path)
                state.isDir(path) && recursive -> state.removeTree(path)
                state.isDir(path) -> {
                    err.write("rm: '$path' is a directory\n".toByteArray())
                    status = 1
                }
                !force -> {
                    err.write("rm: can't remove '$path': No such file or directory\n".toByteArray())
                    status = 1
                }
            }
        }
        return status
    }

    /**
     * "-n" resets the settings; "--rootfs=FILE" writes that image, reporting its progress; with no
     * arguments it only reports the installed firmware.
     */
    private fun sysupgrade(args: List<String>, out: OutputStream, err: OutputStream): Int {
        fun line(text: String) {
            out.write("$text\n".toByteArray())
            out.flush()
        }
        val unknown = args.firstOrNull { it != "-n" && it != "-z" && it != "-f" && !it.startsWith("--rootfs=") }
        if (unknown != null) {
            err.write("sysupgrade: unknown option $unknown\n".toByteArray())
            return 1
        }
        val marker = state.files["/etc/openipc_fw_version"]?.toString(Charsets.UTF_8)?.trim()
        line("OpenIPC sysupgrade")
        line("Installed firmware: ${marker?.substringAfter('=') ?: "unknown"}")
        val rootfs = args.firstOrNull { it.startsWith("--rootfs=") }?.substringAfter('=')
        if (rootfs != null) {
            val image = state.files[CameraDeviceState.normalizePath(rootfs)]
            if (image == null) {
                err.write("sysupgrade: $rootfs: No such file\n".toByteArray())
                return 1
            }
            line("Updating rootfs from $rootfs (${image.size} bytes)")
            for (percent in listOf(25, 50, 75, 100)) line("Writing rootfs: $percent%")
        }
        if ("-n" in args) {
            state.factoryReset()
            line("Settings reset to defaults")
        }
        if (rootfs != null || "-n" in args) {
            line("Rebooting...")
            state.reboots++
        } else {
            line("Nothing to update")
        }
        return 0
    }

    /**
     * Runs a script that exists in the file system; an init.d name such as S95majestic controls the
     * service "majestic" with start, stop or restart.
     */
    private fun runScript(name: String, args: List<String>, out: OutputStream, err: OutputStream): Int {
        val path = CameraDeviceState.normalizePath(name)
        if (!name.startsWith("/") || !state.isFile(path)) {
            err.write("sh: $name: not found\n".toByteArray())
            return 127
        }
        val service = path.substringAfterLast('/').replace(Regex("^[SK]\\d\\d"), "")
        when (args.firstOrNull()) {
            "start", "restart" -> {
                state.running.add(service)
                out.write("Starting $service: OK\n".toByteArray())
            }
            "stop" -> {
                state.running.remove(service)
                out.write("Stopping $service: OK\n".toByteArray())
            }
            null -> out.write("Running $service: OK\n".toByteArray())
            else -> {
                err.write("Usage: $path {start|stop|restart}\n".toByteArray())
                return 1
            }
        }
        return 0
    }
}
