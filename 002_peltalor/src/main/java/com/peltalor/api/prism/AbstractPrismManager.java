package com.peltalor.api.prism;

import com.peltalor.api.Exchange;
import com.peltalor.api.prism.PrismManager;
import com.peltalor.api.PrismSpecification;
import com.peltalor.api.PrismStrategy;
import com.peltalor.api.PrismStrategyLeg;
import com.peltalor.api.Session;
import com.peltalor.api.prism.SyntheticOrderManager;
import com.peltalor.api.exchange.SyntheticExchange;
import com.peltalor.util.TradableCollection;

import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**A class for handling Prism Orders.
 */
public abstract class AbstractPrismManager implements PrismManager
{
	/**Resource bundle for this package */
	protected static ResourceBundle bundle = ResourceBundle.getBundle( "com.peltalor.api.prism.prism" );

	/** These are the Prism Templates supported in this pack */
	protected HashMap<String, PrismStrategy> prismMap = new HashMap<String, PrismStrategy>();

	/** Session associated with this manager */
	protected Session session;

	/** The prism order manager manages the prism order we place */
	protected PrismOrderManager prismOrderManager;

	/** Used for debugging */
	protected static Logger logger = Logger.getLogger( AbstractPrismManager.class );

	/** The Prism Synthetic Exchange */
	protected SyntheticExchange prismSyntheticExchange;

	/** Initializes the manager and constructs the exchange
	 *
	 * @param session  Session object
	 */
	public AbstractPrismManager( Session session )
	{
		// Each manager creates and owns its own synthetic exchange.
		prismSyntheticExchange = new SyntheticExchange();
		this.session = session;
		prismOrderManager = new PrismOrderManager( session );
	}

	/** Returns the Prism Synthetic Exchange
	 *
	 * @return the Prism Synthetic Exchange
	 */
	public Exchange getExchange()
	{
		return prismSyntheticExchange;
	}

	/** Returns the Tradables collection from the exchange used
	 *
	 * @return {@link com.peltalor.util.TradableCollection} of tradables
	 */
	public TradableCollection getTradables()
	{
		return prismSyntheticExchange.getTradables();
	}

	/** Returns the manager for Prism
	 *
	 * @return manager for Prism
	 */
	public SyntheticOrderManager getSyntheticOrderManager()
	{
		return prismOrderManager;
	}

	@Override
	public PrismStrategy createTradable( PrismSpecification specification )
	{
		return createPrismStrategy( specification );
	}

	@Override
	public PrismStrategy modifyTradable( PrismStrategy strategy, PrismSpecification newSpecification )
	{
		// TODO Need to implement..
		return strategy;
	}

	/**
	 * Looks up by the full strategy code, and returns null for an unknown code.
	 */
	public PrismStrategy getTradableFromCode( String code )
	{
		// returns a Prism Strategy from the map of them
		return prismMap.get( code );
	}

	@Override
	public void removeTradable( PrismStrategy tradable )
	{
		removePrismStrategy( tradable );
	}

	@Override
	public List<String> getGroups()
	{
		// Returns null rather than an empty list, so callers must handle null.
		return null;
	}

	@Override
	public void addPrismTemplateStatusListener( PrismTemplateStatusListener l )
	{
		// do nothing
	}

	public void removePrismTemplateStatusListener( PrismTemplateStatusListener l )
	{
		// do nothing
	}

	@Override
	public void notifyPrismTemplateStatus( String exchange, String group, String name, int result )
	{
		// do nothing
	}

	/** Adds a prism strategy to the synthetic exchange.
	 *
	 * @param strategy
	 *        The strategy that needs to be added
	 */
	protected void addPrismStrategy( PrismStrategy strategy )
	{
		TradableCollection tradables = prismSyntheticExchange.getTradables();
		// Adds and removes lock the exchange's tradable collection itself.
		synchronized ( tradables )
		{
			tradables.add( strategy );
		}
	}

	/** Validates if the specification for prism strategy passed is valid or not. Eg: We can only construct a prism
	 * with more than one leg
	 *
	 * @param spec - The {@link PrismSpecification} to be validated
	 * @return - If the specification in valid
	 */
	protected boolean isValid( PrismSpecification spec )
	{
		// Duplicates are found two ways. Strategies with a group are compared by the full code of
		// exchange, group and name, so exchange X, group G and name N give "X/G/N". Strategies
		// without a group are compared by name alone.
		String code = String.format( "%s/%s/%s", getExchange().getName(), spec.getGroup(), spec.getName() );
		for ( PrismStrategy strategy : prismMap.values() )
		{
			if ( strategy.getGroup() != null )
			{
				if ( strategy.getCode().equals( code ) )
				{
					return false;
				}
			}
			else
			{
				if ( strategy.getName().equals( spec.getName() ) )
				{
					return false;
				}
			}
		}
		// a prism template has to have at least 2 legs
		if ( spec.getPrincipalLegs() == null || spec.getPrincipalLegs().size() == 0 || spec.getNumberOfLegs() < 2 )
		{
			return false;
		}
		// all the legs in the specification should at least have a tradable code and these legs should be subscribed
		// to construct a prism
		for ( PrismStrategyLeg leg : spec.getPrincipalLegs() )
		{
			if ( leg == null || leg.getTradableCode() == null )
			{
				return false;
			}
			else if ( session.getTradables().getTradable( leg.getTradableCode() ) == null )
			{
				return false;
			}
		}
		// Shadow legs must also carry a tradable code that the session already knows, just as
		// principal legs must.
		for ( PrismStrategyLeg leg : spec.getShadowLegs() )
		{
			if ( leg == null || leg.getTradableCode() == null )
			{
				return false;
			}
			else if ( session.getTradables().getTradable( leg.getTradableCode() ) == null )
			{
				return false;
			}
		}
		return true;
	}

	/** Factory method to create a prism strategy use for the exchange.
	 *
	 * @param spec -
	 *        specification to create the strategy
	 * @return - The {@link ClientPrismStrategy} if the strategy is validated, otherwise null
	 */
	protected PrismStrategy createPrismStrategy( PrismSpecification spec )
	{
		// A strategy is added to the exchange and the map only after it passes validation.
		// Otherwise null is returned, and createTradable passes that null on to callers.
		if ( isValid( spec ) )
		{
			PrismStrategy strategy = new ClientPrismStrategy( spec, session );
			addPrismStrategy( strategy );
			// also add it to prismMap
			prismMap.put( strategy.getCode(), strategy );
			return strategy;
		}
		return null;
	}

	/** Removes a prism strategy from the synthetic exchange.
	 *
	 * @param strategy
	 *        - The strategy to be removed
	 */
	protected void removePrismStrategy( PrismStrategy strategy )
	{
		// The map is keyed by strategy code, the same key that createPrismStrategy stores under.
		TradableCollection tradables = prismSyntheticExchange.getTradables();
		// remove from map also
		prismMap.remove( strategy.getCode() );
		synchronized ( tradables )
		{
			tradables.remove( strategy );
		}
	}
}
