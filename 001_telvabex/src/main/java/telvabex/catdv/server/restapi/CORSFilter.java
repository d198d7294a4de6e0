/*
 * Sets cross-origin response headers on every request that passes through. Preflight OPTIONS
 * requests end here with 200, and all others go on down the filter chain. It keeps no state, so
 * init and destroy have nothing to do.
 */
package telvabex.catdv.server.restapi;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lets web pages from other origins call the REST API (when catdv.enableCors is set). The
 * caller's origin is echoed back so that the session cookie may be sent with the request;
 * OPTIONS preflight requests are answered here.
 */
public class CORSFilter implements Filter
{
	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest)servletRequest;
		HttpServletResponse response = (HttpServletResponse)servletResponse;

		String origin = request.getHeader("Origin");
		// A request with no Origin header gets "*".
		response.setHeader("Access-Control-Allow-Origin", origin != null ? origin : "*");
		response.setHeader("Access-Control-Allow-Credentials", "true");
		response.setHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
		response.setHeader("Access-Control-Allow-Headers", "Content-Type, Accept, Origin, X-Requested-With, CatDV-Client, CatDV-Client-Key");
		// Because the allowed origin differs per caller, Vary: Origin stops caches from reusing
		// one caller's response for another.
		response.setHeader("Vary", "Origin");

		// OPTIONS requests never reach the handlers; the headers set above are the whole reply.
		if ("OPTIONS".equals(request.getMethod()))
			response.setStatus(HttpServletResponse.SC_OK);
		else
			chain.doFilter(request, response);
	}

	@Override
	public void destroy()
	{
	}
}
