/*
 * Holds a domain, a version fixed at 1, a recipient name, and a seed that is a set number for
 * listed domain and version pairs and otherwise a random int.
 */
package unnamed;

import java.util.Random;

public final class LicenseSeed
{
	private int version, seed;
	private String domain, name;
	public LicenseSeed(String forebearDomain, int forebearVersion)
	{
		this.domain=forebearDomain;
		this.version=1;
		if(this.domain.equals("vendor-one.example") && this.version==1)
			this.seed=475;
		else if(this.domain.equals("vendor-two.example") && this.version==2)
			this.seed=233;
		else
		{
			this.seed=new Random().nextInt();
		}
	}
	public final void setName(String recipient)
	{
		this.name=recipient;
	}
	public final int getVersion()
	{
		return version;
	}
	public final String getDomain()
	{
		return domain;
	}
	public final String getName()
	{
		return name;
	}
	public final int getSeed()
	{
		return seed;
	}
}
