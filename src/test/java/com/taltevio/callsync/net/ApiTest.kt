/*
 * Checks Api's HTTP behaviour against StubCrm: error messages with status codes, phone lookup,
 * lead listing with paging and filters, and notice delivery. setUp starts a fresh stub and
 * registers the seed user, then builds the authenticated api from the returned token. tearDown
 * stops the stub after each test. The failure helper runs a suspend call and returns the
 * ApiException it must throw. Request counts from stub.requests, taken before and after a call,
 * show whether anything went over the wire.
 */
package com.taltevio.callsync.net

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import com.taltevio.callsync.stubs.StubCrm
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Api against the stub CRM: error texts, lookup, lead query parameters, notices. */
@RunWith(AndroidJUnit4::class)
class ApiTest {
    /**
     * Both are reassigned in setUp before every test.
     */
    private lateinit var stub: StubCrm
    private lateinit var api: Api

    @Before
    fun setUp() = runBlocking {
        stub = StubCrm().start()
        // An Api without a token is used only to register; its token then builds the api the tests
        // use.
        val reg = Api(stub.baseUrl).register(StubCrm.SEED_EMAIL, StubCrm.SEED_PASSWORD, "test phone")
        api = Api(stub.baseUrl, reg.token)
    }

    @After
    fun tearDown() = stub.stop()

    private fun failure(block: suspend () -> Unit): Api.ApiException = try {
        runBlocking { block() }
        fail("expected ApiException")
        // fail is a void Java method, so this throw gives the try branch type Nothing and keeps
        // the whole expression typed as ApiException.
        throw AssertionError()
    } catch (e: Api.ApiException) {
        e
    }

    @Test
    fun errorsCarryServerTextOrGenericTextAndStatus() {
        val before = stub.requests.size
        // A whitespace-only address fails before any request is made, with status 0.
        failure { Api("  ", "t").me() }.let {
            assertEquals("No CRM address is set.", it.message)
            assertEquals(0, it.status)
        }
        // Blank address: nothing reached the server.
        assertEquals(before, stub.requests.size)

        // A wrong password yields the server's own text together with status 401.
        failure { Api(stub.baseUrl).register(StubCrm.SEED_EMAIL, "wrong", "p") }.let {
            assertEquals("Wrong email or password.", it.message)
            assertEquals(401, it.status)
        }

        // failNext(503) makes the stub refuse the next call. The message is then the generic one
        // naming the code.
        stub.failNext(503)
        failure { api.me() }.let {
            assertEquals("Request failed (HTTP 503).", it.message)
            assertEquals(503, it.status)
        }

        // A 2xx reply that is not JSON still fails, naming the code.
        val html = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val b = "<html>gateway</html>".toByteArray()
                // The length declared here must equal the bytes written below.
                ex.sendResponseHeaders(200, b.size.toLong())
                ex.responseBody.use { it.write(b) }
            }
            start()
        }
        try {
            failure { Api("http://127.0.0.1:${html.address.port}", "t").dashboard() }.let {
                assertEquals("The server did not return JSON (HTTP 200).", it.message)
                assertEquals(200, it.status)
            }
        } finally {
            // stop(0) shuts the server without a grace delay, even when an assertion failed.
            html.stop(0)
        }
    }

    @Test
    fun lookupMatchesLastTenDigitsAndIsNullWhenNotFound() = runBlocking {
        // The dashed international number matches lead-2 on its last ten digits.
        val match = api.lookup("+91-98765-01234")!!
        assertEquals("lead-2", match.id)
        assertEquals("Rahul Nair", match.name)
        assertEquals("Contacted", match.stage)
        // A number with no matching lead gives null instead of an exception.
        assertNull(api.lookup("+91 11111 22222"))
    }

    @Test
    fun leadsQueryNarrowsAndPages() = runBlocking {
        // Ten leads split over pages of PAGE_SIZE: page 1 reports more, page 2 does not, and the
        // ids of both pages are ten distinct values.
        val all = api.leads("", "all", null, 1)
        assertEquals(10, all.total)
        assertEquals(StubCrm.PAGE_SIZE, all.leads.size)
        assertTrue(all.hasMore)
        val last = api.leads("", "all", null, 2)
        assertFalse(last.hasMore)
        assertEquals(10, (all.leads + last.leads).map { it.id }.toSet().size)

        // A query in lower case with a trailing space still matches exactly one lead.
        assertEquals(listOf("Priya Sharma"), api.leads("priya ", "all", null, 1).leads.map { it.name })
        assertEquals(setOf("lead-2", "lead-5", "lead-10"),
            api.leads("", "all", "contacted", 1).leads.map { it.id }.toSet())

        // Two values of one field widen; a second field narrows.
        val courses = api.leads("", "all", null, 1, fields = mapOf("course" to listOf("bpharm", "physio")))
        // Listing both courses gives five leads on a single page.
        assertEquals(5, courses.total)
        assertFalse(courses.hasMore)
        // Each value is sent as its own f parameter, as field:value with the colon encoded as %3A.
        assertTrue(stub.requests.last().endsWith("f=course%3Abpharm&f=course%3Aphysio"))
        val narrowed = api.leads("", "mine", null, 1,
            fields = mapOf("course" to listOf("bpharm", "physio"), "intake" to listOf("2026")))
        // Adding an intake value and the "mine" filter leaves two of those five.
        assertEquals(setOf("lead-2", "lead-6"), narrowed.leads.map { it.id }.toSet())
        // Lead fields come back with display labels and values, not the keys used in the query.
        assertTrue(LeadFieldValue("Course", "Physiotherapy") in narrowed.leads.first { it.id == "lead-6" }.fields)
    }

    @Test
    fun notificationsAreDeliveredOnceAndEmptyIdsSendNothing() = runBlocking {
        val noticeId = stub.assignLead("lead-7")
        val notices = api.notifications()
        assertEquals(listOf(noticeId), notices.map { it.id })
        assertEquals("lead-7", notices.single().leadId)

        val before = stub.requests.size
        // An empty id list sends no request at all.
        api.markNotificationsDelivered(emptyList())
        assertEquals(before, stub.requests.size)

        api.markNotificationsDelivered(listOf(noticeId))
        assertEquals(listOf(noticeId), stub.deliveredNoticeIds)
        // Once marked delivered, the notice is no longer returned.
        assertTrue(api.notifications().isEmpty())
    }
}
