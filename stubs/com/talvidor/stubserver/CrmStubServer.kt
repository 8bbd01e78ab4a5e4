// Stand-in for the app's CRM server, used by the tests and the start command: state in memory, loaded from seed.json.
package com.talvidor.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.random.Random

object CrmStubServer {
    private var server: HttpServer? = null
    private val latin = Charsets.ISO_8859_1
    val requests: MutableList<Pair<String, Map<String, String>>> = CopyOnWriteArrayList()
    val codes = ConcurrentHashMap<String, String>()      // mobile -> last code issued
    val accounts = ConcurrentHashMap<String, String>()   // mobile -> password
    val sessions = ConcurrentHashMap<String, String>()   // ctoken -> mobile
    val authTokens = ConcurrentHashMap<String, Int>()    // authToken -> contact id
    val files = ConcurrentHashMap<String, ByteArray>()   // stored name -> bytes
    // Changed only under this object's lock, where every answer is computed.
    val companies = mutableListOf<JSONObject>()
    val contacts = mutableListOf<JSONObject>()
    val orders = mutableListOf<JSONObject>()
    var version = JSONObject()

    val baseUrl: String get() = "http://127.0.0.1:${start()}/"

    @Synchronized fun start(): Int {
        server?.let { return it.address.port }
        reset()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex -> ex.use { handle(it) } }
        s.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "crm-stub").apply { isDaemon = true } }
        s.start()
        server = s
        return s.address.port
    }

    @Synchronized fun stop() {
        server?.stop(0)
        server = null
    }

    // Reloads the seed; forgets codes, sessions, files and logged requests.
    @Synchronized fun reset() {
        val f = listOfNotNull(File("stubs/com/talvidor/stubserver/seed.json"), System.getProperty("crm.seed")?.let(::File))
            .firstOrNull { it.isFile } ?: error("no seed.json")
        val seed = JSONObject(f.readText())
        listOf(codes, accounts, sessions, authTokens, files).forEach { it.clear() }
        listOf(companies, contacts, orders, requests).forEach { it.clear() }
        seed.getJSONObject("accounts").let { a -> a.keys().forEach { accounts[it] = a.getString(it) } }
        for ((k, l) in listOf("companies" to companies, "contacts" to contacts, "orders" to orders))
            seed.getJSONArray(k).let { a -> (0 until a.length()).mapTo(l) { a.getJSONObject(it) } }
        version = seed.getJSONObject("version")
    }

    @Synchronized fun contact(id: Int?) = contacts.find { it.optInt("id") == id }
    @Synchronized fun contactByMobile(m: String?) = contacts.find { it.optString("mobile") == m }
    private fun company(id: Int?) = companies.find { it.optInt("customerId") == id }
    private fun companyName(c: JSONObject) = company(c.optInt("customerId"))?.optString("customerName") ?: ""
    private fun token() = UUID.randomUUID().toString().replace("-", "")
    private fun ok(vararg kv: Pair<String, Any?>) = JSONObject().put("success", true).also { o -> kv.forEach { o.put(it.first, it.second) } }
    private fun fail(msg: String) = JSONObject().put("success", false).put("msg", msg)

    private fun form(s: String?, into: MutableMap<String, String>) = s?.split("&")?.filter { it.isNotEmpty() }?.forEach {
        val kv = it.split("=", limit = 2)
        into[URLDecoder.decode(kv[0], "UTF-8")] = URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        val p = linkedMapOf<String, String>()
        form(ex.requestURI.rawQuery, p)
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        var file: Pair<String, ByteArray>? = null
        if (type.startsWith("multipart/form-data")) file = multipart(body, type.substringAfter("boundary=").trim('"'), p)
        else form(String(body, Charsets.UTF_8), p)
        requests += path to p.toMap()
        if (path.startsWith("upload/")) {
            val bytes = files[path.removePrefix("upload/")]
            ex.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            bytes?.let { ex.responseBody.write(it) }
            return
        }
        val json = synchronized(this) { answer(path, p, file) }
        val out = (json ?: fail("接口不存在")).toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(if (json == null) 404 else 200, out.size.toLong())
        ex.responseBody.write(out)
    }

    // Text fields go into p (a file part as its file name); returns the file part.
    private fun multipart(body: ByteArray, boundary: String, p: MutableMap<String, String>): Pair<String, ByteArray>? {
        var file: Pair<String, ByteArray>? = null
        for (part in String(body, latin).split("--$boundary")) {
            val head = String(part.substringBefore("\r\n\r\n", "").toByteArray(latin), Charsets.UTF_8)
            val name = Regex("""\bname="([^"]*)"""").find(head)?.groupValues?.get(1) ?: continue
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(latin)
            val fileName = Regex("""filename="([^"]*)"""").find(head)?.groupValues?.get(1)
            if (fileName == null) p[name] = String(content, Charsets.UTF_8)
            else { p[name] = fileName; file = fileName to content }
        }
        return file
    }

    private fun answer(path: String, p: Map<String, String>, file: Pair<String, ByteArray>?): JSONObject? {
        val mobile = p["mobile"] ?: ""
        val password = p["password"] ?: ""
        val session = contactByMobile(sessions[p["ctoken"] ?: ""])
        val auth = contact(authTokens[p["authToken"] ?: ""])
        val noAuth = fail("授权无效，请重新登录")
        val noSession = fail("登录已失效，请重新登录")
        fun codeError() = when {
            mobile.isEmpty() -> "手机号不能为空"
            password.isEmpty() -> "密码不能为空"
            codes[mobile] != (p["varCode"] ?: "") -> "验证码不正确"
            else -> null
        }
        return when (path) {
            "pub/login" -> {
                val c = contactByMobile(mobile)
                if (c == null || accounts[mobile] != password) fail("手机号或密码错误")
                else ok("ctoken" to token().also { sessions[it] = mobile }, "data" to JSONObject().put("mobile", mobile)
                    .put("customerId", c.optInt("customerId")).put("contactId", c.optInt("id")))
            }
            "pub/check" -> session?.let { c ->
                val a = token().also { authTokens[it] = c.optInt("id") }
                ok("data" to JSONObject().put("authToken", a).put("customerName", companyName(c)))
            } ?: noSession
            "pub/regCode" -> {
                if (mobile.isEmpty()) return fail("手机号不能为空")
                val code = Random.nextInt(100000, 1000000).toString().also { codes[mobile] = it }
                val registered = accounts.containsKey(mobile)
                val module = p["moduleId"]
                val data = JSONObject()
                val known = contactByMobile(mobile)
                if (module == "reg" && !registered && known != null) data.put("customerId", known.optInt("customerId"))
                    .put("customerName", companyName(known)).put("name", known.optString("name"))
                val type = if (module == "reg" && registered) 1 else if (module == "fpwd" && !registered) 3 else 0
                ok("type" to type, "varCode" to code, "data" to data)
            }
            "pub/register" -> {
                val name = p["name"] ?: ""
                val customerName = p["customerName"] ?: ""
                val err = when {
                    customerName.isEmpty() -> "公司名称不能为空"
                    name.isEmpty() -> "姓名不能为空"
                    accounts.containsKey(mobile) -> "此手机号已注册"
                    else -> codeError()
                }
                if (err != null) return fail(err)
                val co = company(p["customerId"]?.toIntOrNull()) ?: companies.find { it.optString("customerName") == customerName }
                    ?: JSONObject().put("customerId", (companies.maxOfOrNull { it.optInt("customerId") } ?: 100) + 1)
                        .put("customerName", customerName).also { companies += it }
                val c = contactByMobile(mobile) ?: JSONObject().put("id", (contacts.maxOfOrNull { it.optInt("id") } ?: 200) + 1)
                    .put("mobile", mobile).put("extend18", 0).put("extendDocFile3", "[]").put("unread", 0).also { contacts += it }
                c.put("name", name).put("customerId", co.optInt("customerId"))
                accounts[mobile] = password
                codes.remove(mobile)
                ok()
            }
            "pub/cz" -> {
                val err = if (mobile.isNotEmpty() && !accounts.containsKey(mobile)) "此手机号未注册" else codeError()
                if (err != null) return fail(err)
                accounts[mobile] = password
                codes.remove(mobile)
                ok()
            }
            "pub/queryCustomerName" -> {
                val key = p["customerName"] ?: ""
                if (key.isEmpty()) fail("公司名称不能为空")
                else ok("data" to JSONArray(companies.filter { it.optString("customerName").contains(key) }))
            }
            "pub/msgnum" -> session?.let { ok("data" to it.optInt("unread")) } ?: noSession
            "contractOrder/list" -> {
                auth ?: return noAuth
                val id = p["contact"]?.toIntOrNull() ?: auth.optInt("id")
                val mine = orders.filter { it.optInt("contact") == id }
                val sum = mine.fold(BigDecimal.ZERO) { s, o -> s + BigDecimal(o.optString("sumMoney", "0")) }
                ok("total" to mine.size, "data" to JSONArray(mine),
                    "summary" to JSONArray().put(JSONObject().put("fieldName", "sumMoney").put("summary", sum.toDouble())))
            }
            "contact/list" -> {
                auth ?: return noAuth
                ok("data" to JSONArray(listOfNotNull(contact(p["id"]?.toIntOrNull()))))
            }
            "contact/update" -> {
                auth ?: return noAuth
                val c = contact(p["id"]?.toIntOrNull()) ?: return fail("联系人不存在")
                p.filterKeys { it != "id" && it != "authToken" }.forEach { (k, v) -> c.put(k, v) }
                ok()
            }
            "base/uploadFile" -> {
                auth ?: return noAuth
                val (orgName, bytes) = file ?: return fail("未收到文件")
                val name = token() + orgName.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
                files[name] = bytes
                ok("serverFile" to name, "orgName" to orgName)
            }
            "appVersion/newApp" -> ok("data" to JSONObject(version.toString()))
            else -> null
        }
    }
}
