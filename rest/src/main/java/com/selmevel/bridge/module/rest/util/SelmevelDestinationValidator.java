/*
 * Checks URLs before the rest module fetches them. Only https URLs pass, and only when the host is
 * an accounts.zoho regional host, a selmevel regional domain or one of its subdomains, or an entry
 * taken from a system property or environment variable. The allow-lists are built once in the
 * static initialiser and then frozen. validate parses the URL, normalises the host and matches it,
 * and every failed check goes through reject, which logs and throws. AllowListRedirectStrategy
 * runs validate again on each redirect target, so every hop follows the same rules.
 */
package com.selmevel.bridge.module.rest.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.protocol.HttpContext;

/**
 * Outbound-destination (SSRF) guard for outbound HTTP calls made by the Selmevel rest module.
 *
 * <h3>Policy</h3>
 * Outbound calls are permitted ONLY to:
 * <ul>
 *   <li>host {@code accounts.zoho.<region-domain>}, and</li>
 *   <li>hosts that equal a {@code selmevel.<region-domain>} domain or are a subdomain of one,
 *       e.g. {@code selmevel.com}, {@code www.selmevel.com}, {@code dev.selmevel.in} ...</li>
 * </ul>
 * The region list is (.com .eu .in .com.au .com.cn .jp .ca .ae .uk .sa).
 *
 * <h3>Allowed scheme</h3>
 * https ONLY; plain http and any other scheme is blocked.
 *
 * <h3>Extension</h3>
 * Extra destinations can be added through the {@code selmevel.proxy.allowed.hosts} system property
 * or, when that is not set, the {@code SELMEVEL_PROXY_ALLOWED_HOSTS} environment variable (comma
 * separated). A leading dot (or a {@code *.} prefix) means "this domain and all of its
 * subdomains"; without it the entry is treated as one exact host. Entries only ever ADD to the
 * allow list.
 */
public final class SelmevelDestinationValidator
{

	private static final Logger LOGGER = Logger.getLogger(SelmevelDestinationValidator.class.getName());

	/** Prefix of the guard's log lines. */
	public static final String LOG_TAG = "[SELMEVEL-SSRF-GUARD]";

	/** System property / environment variable for ops-configured extra destinations. */
	public static final String EXTRA_HOSTS_PROPERTY = "selmevel.proxy.allowed.hosts";
	public static final String EXTRA_HOSTS_ENV = "SELMEVEL_PROXY_ALLOWED_HOSTS";

	/** The Selmevel regional TLDs. */
	private static final String[] REGION_TLDS = { "com", "eu", "in", "com.au", "com.cn", "jp", "ca", "ae", "uk", "sa" };

	/** Host prefix of the accounts endpoint for every region ("accounts.zoho.<tld>"). */
	private static final String ACCOUNTS_HOST_PREFIX = "accounts.zoho.";

	/** Prefix of the Selmevel domain families ("selmevel.<tld>"). */
	private static final String SELMEVEL_DOMAIN_PREFIX = "selmevel.";

	/** Upper bound on a URL echoed into the log. */
	private static final int MAX_LOGGED_URL_LENGTH = 2000;

	/**
	 * Hosts matched by full equality only, such as accounts.zoho.eu, plus configured entries that
	 * have no prefix.
	 */
	private static final Set<String> EXACT_HOSTS;
	private static final Set<String> DOMAIN_FAMILIES;

	/**
	 * Mutable LinkedHashSets are filled first so configured entries can be appended, then wrapped
	 * read-only; insertion order is kept, so the startup log lists built-in entries first.
	 */
	static
	{
		Set<String> exact = new LinkedHashSet<String>();
		Set<String> families = new LinkedHashSet<String>();
		for (String tld : REGION_TLDS)
		{
			// Each region gives one exact host and one family, so com.au gives
			// accounts.zoho.com.au and selmevel.com.au.
			exact.add(ACCOUNTS_HOST_PREFIX + tld);
			families.add(SELMEVEL_DOMAIN_PREFIX + tld);
		}

		// This must run before the wrapping below, because it adds to the mutable sets; configured
		// entries can only add and never remove built-in ones.
		addConfiguredEntries(exact, families);

		EXACT_HOSTS = Collections.unmodifiableSet(exact);
		DOMAIN_FAMILIES = Collections.unmodifiableSet(families);

		LOGGER.log(Level.INFO, "{0} outbound destination allow-list active. exactHosts={1} domainFamilies={2}", new Object[] { LOG_TAG, EXACT_HOSTS, DOMAIN_FAMILIES });
	}

	private SelmevelDestinationValidator()
	{
	}

	/**
	 * Thrown when an outbound destination is not permitted.
	 */
	public static final class DestinationNotAllowedException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public DestinationNotAllowedException(String message)
		{
			super(message);
		}
	}

	/**
	 * Validates an outbound destination URL, requiring it to satisfy BOTH of:
	 * <ol>
	 *   <li>a well-formed {@code https://} URL (never {@code http://} or a non-network scheme), and</li>
	 *   <li>a host that belongs to the Selmevel allow-list.</li>
	 * </ol>
	 *
	 * @param urlValue the value that will eventually be handed to the HTTP client
	 * @param context  short description of the call site, used only for the log line
	 * @throws DestinationNotAllowedException if the URL must not be fetched by the bridge
	 */
	public static void validate(String urlValue, String context) throws DestinationNotAllowedException
	{
		// reject always throws, so each failed check ends validation without a return; null, empty
		// and whitespace-only values all stop here.
		if (urlValue == null || urlValue.trim().isEmpty())
		{
			reject(urlValue, null, "_url is missing or empty", context);
		}

		URI uri;
		try
		{
			// The trimmed value is parsed, so surrounding whitespace is tolerated, while log lines
			// still show the untrimmed value.
			uri = new URI(urlValue.trim());
		}
		catch (URISyntaxException e)
		{
			reject(urlValue, null, "URL could not be parsed: " + e.getMessage(), context);
			return; // unreachable; keeps the compiler honest about `uri`
		}

		// A relative URL such as /path has no scheme and fails the null test below.
		String scheme = uri.getScheme();
		// https ONLY; plain http is always refused.
		if (scheme == null || !"https".equalsIgnoreCase(scheme))
		{
			reject(urlValue, null, "scheme is not https", context);
		}

		// Reject URLs with embedded userinfo (user@host).
		if (uri.getUserInfo() != null)
		{
			reject(urlValue, null, "URL carries userinfo (user@host)", context);
		}

		String host = normaliseHost(uri.getHost());
		if (host == null)
		{
			reject(urlValue, null, "URL has no parseable host", context);
		}

		if (!isAllowedHost(host))
		{
			reject(urlValue, host, "host is not a permitted Zoho/Selmevel destination", context);
		}

		LOGGER.log(Level.FINE, "{0} allowed host={1} url={2} {3}", new Object[] { LOG_TAG, host, truncate(urlValue), context });
	}

	/** Trims and lower-cases the host and drops any trailing dots. */
	private static String normaliseHost(String host)
	{
		if (host == null)
		{
			return null;
		}
		String normalised = host.trim().toLowerCase(Locale.ROOT);
		// The loop removes any number of trailing dots, so example.com.. becomes example.com.
		while (normalised.endsWith("."))
		{
			normalised = normalised.substring(0, normalised.length() - 1);
		}
		// An empty result becomes null, which validate treats as a missing host and
		// addConfiguredEntries skips.
		return normalised.isEmpty() ? null : normalised;
	}

	private static boolean isAllowedHost(String host)
	{
		// Exact hosts cover no subdomains, so api.accounts.zoho.com fails unless a family covers
		// it.
		if (EXACT_HOSTS.contains(host))
		{
			return true;
		}
		for (String family : DOMAIN_FAMILIES)
		{
			// The dot in the suffix test blocks bare suffix matches. dev.selmevel.in ends with
			// .selmevel.in and passes, while myselmevel.in neither equals selmevel.in nor ends
			// with .selmevel.in, so it fails.
			if (host.equals(family) || host.endsWith("." + family))
			{
				return true;
			}
		}
		return false;
	}

	/** Logs a warning describing the block and throws. */
	private static void reject(String url, String host, String reason, String context) throws DestinationNotAllowedException
	{
		// The URL and context go only to the log; the thrown message carries just the reason.
		LOGGER.log(Level.WARNING,
				"{0} BLOCKED outbound request. reason=[{1}] host=[{2}] url=[{3}] {4}. "
						+ "If this destination is legitimate, add it to the {5} system property on the bridge host "
						+ "(comma separated; prefix an entry with '.' to allow a domain and its subdomains) and restart the bridge.",
				new Object[] { LOG_TAG, reason, host == null ? "-" : host, truncate(url), context, EXTRA_HOSTS_PROPERTY });
		throw new DestinationNotAllowedException("Destination not permitted: " + reason);
	}

	private static String truncate(String value)
	{
		if (value == null)
		{
			return "-";
		}
		// Keeps the first 2000 characters and adds a marker, which limits the log size for long
		// URLs; null becomes the same placeholder reject uses for a missing host.
		return value.length() <= MAX_LOGGED_URL_LENGTH ? value : value.substring(0, MAX_LOGGED_URL_LENGTH) + "...(truncated)";
	}

	private static void addConfiguredEntries(Set<String> exact, Set<String> families)
	{
		String configured = null;
		try
		{
			// A non-blank system property wins; the environment variable is read only when the
			// property is null or blank, and the two are never merged.
			configured = System.getProperty(EXTRA_HOSTS_PROPERTY);
			if (configured == null || configured.trim().isEmpty())
			{
				configured = System.getenv(EXTRA_HOSTS_ENV);
			}
		}
		catch (SecurityException e)
		{
			// If a lookup is denied, no extra entries are added and only the built-in regional
			// lists remain.
			LOGGER.log(Level.WARNING, "{0} could not read the configured extra destinations: {1}", new Object[] { LOG_TAG, e.getMessage() });
			return;
		}
		if (configured == null || configured.trim().isEmpty())
		{
			return;
		}
		// For example, the value .Example.org, *.foo.net, api.bar.io gives the families
		// example.org and foo.net and the exact host api.bar.io; blank items are skipped.
		for (String raw : configured.split(","))
		{
			String entry = normaliseHost(raw);
			if (entry == null)
			{
				continue;
			}
			// Prefixes are tested after normalisation, so case and surrounding spaces make no
			// difference.
			if (entry.startsWith("*."))
			{
				entry = entry.substring(2);
				if (!entry.isEmpty())
				{
					families.add(entry);
					LOGGER.log(Level.INFO, "{0} configured extra destination (domain and subdomains): {1}", new Object[] { LOG_TAG, entry });
				}
			}
			else if (entry.startsWith("."))
			{
				entry = entry.substring(1);
				if (!entry.isEmpty())
				{
					families.add(entry);
					LOGGER.log(Level.INFO, "{0} configured extra destination (domain and subdomains): {1}", new Object[] { LOG_TAG, entry });
				}
			}
			else
			{
				// Entries without a prefix match only by full equality, so api.bar.io does not
				// cover v2.api.bar.io.
				exact.add(entry);
				LOGGER.log(Level.INFO, "{0} configured extra destination (exact host): {1}", new Object[] { LOG_TAG, entry });
			}
		}
	}

	/**
	 * DefaultRedirectStrategy whose {@code getLocationURI} additionally enforces the allow-list,
	 * so a permitted host that answers with a 30x redirect cannot send the client to a
	 * destination outside the allow-list.
	 */
	public static final class AllowListRedirectStrategy extends DefaultRedirectStrategy
	{
		/**
		 * Shared instance for HTTP clients to install as their redirect strategy; this subclass
		 * adds no fields.
		 */
		public static final AllowListRedirectStrategy INSTANCE = new AllowListRedirectStrategy();

		@Override
		public URI getLocationURI(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException
		{
			// super reads the Location header and builds the target URI, so the check runs on the
			// URI the client would follow.
			URI location = super.getLocationURI(request, response, context);
			try
			{
				// A null location is refused by the missing-URL check, and a redirect to http is
				// refused by the scheme check even on an allowed host.
				SelmevelDestinationValidator.validate(location == null ? null : location.toString(), "redirect hop");
			}
			catch (DestinationNotAllowedException e)
			{
				// Rethrowing as the declared ProtocolException makes redirect handling fail
				// instead of following the hop, and the original exception is kept as the cause.
				throw new ProtocolException(e.getMessage(), e);
			}
			return location;
		}
	}
}
