package telvabex.catdv.server.restapi;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.util.Util;

/**
 * Lets web pages from other origins call the REST API (when catdv.enableCors is set). An origin
 * listed in catdv.corsOrigins (comma-separated) is echoed back so that the session cookie may be
 * sent with the request; any other origin may call the API without it. OPTIONS preflight requests
 * are answered here.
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
		if (origin != null && Arrays.asList(Util.split(System.getProperty("catdv.corsOrigins", ""))).contains(origin))
		{
			response.setHeader("Access-Control-Allow-Origin", origin);
			response.setHeader("Access-Control-Allow-Credentials", "true");
		}
		else
			response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
		response.setHeader("Access-Control-Allow-Headers", "Content-Type, Accept, Origin, X-Requested-With, CatDV-Client, CatDV-Client-Key");
		response.setHeader("Vary", "Origin");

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
