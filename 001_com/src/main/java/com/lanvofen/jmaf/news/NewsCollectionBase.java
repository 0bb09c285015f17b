package com.lanvofen.jmaf.news;

import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;

/**
 * NewsCollectionBase is a convenience implementation of NewsCollection with reference counting
 * and a story list bounded by a capacity.
 */
public class NewsCollectionBase implements NewsCollection
{
  /**
   * Starts at 1, so a constructed collection never has the unset id -1.
   */
  private static long nextId = 1;
  private NewsFilter  filter;
  private long        collectionId = -1;
  private long        capacity = 200;
  private FastVector  observers = new FastVector();
  private FastVector  stories = new FastVector();
  private FastVector  pendingUpdates = new FastVector();
  /**
   * Starts at 1 for the creator. clone adds one owner, and dispose drops one or frees the
   * collection.
   */
  private int         refCount = 1;
  private boolean     closed = false;
  // When false, stories are matched only by identity.
  protected boolean   matchByEquals = true;
  
  
  /*
   * Create an instance of NewsCollectionBase.
   */
  public NewsCollectionBase( NewsFilter filter, int capacity )
  {
    if( Debug.assertsEnabled )
    {
      Debug.requireTrue( filter != null );
      Debug.requireTrue( capacity > 0 );
    }
    
    this.filter = filter;
    this.capacity = capacity;
    
    // Set internal Id for this collection and tag the filter with it.
    this.collectionId = nextId++;
    
    // Tags the filter with this collection's id, which links the filter back to its collection.
    this.filter.setValues( StandardNewsAttributes.collectionIdAttribute, new Object[]{ new Long( this.collectionId ) } );
    
    if( Debug.assertsEnabled ) { checkCapacity(); }
  }
  

  /**
   *  Unique Id for this collection.
   */
  public long getCollectionID() 
  {
    if( Debug.assertsEnabled ) { Debug.assertTrue( this.refCount > 0 ); }
        
    return this.collectionId;
  }
  

  /**
   * Returns a copy taken under the lock, so callers can iterate it while updates go on.
   */
  public NewsStory[] getStories() 
  {
    if( Debug.assertsEnabled ) { Debug.assertTrue( this.refCount > 0 ); }
        
    synchronized( this.stories )
    {
      NewsStory[] array = new NewsStory[ this.stories.getCount() ];
    
      for( int i = 0; i < this.stories.getCount(); i++ )
      {
        array[ i ] = (NewsStory)this.stories.getItem( i );
      }
      
      return array;
    }
  }
  
  
  /*
   * Applies an update to the collection and notifies the observers.
   */
  public final void applyUpdate( NewsUpdate update )
  {
    if( Debug.assertsEnabled )
    {
      Debug.requireTrue( update != null );
      Debug.assertTrue( this.refCount > 0 );
    }
    
    NewsUpdate out = new NewsUpdate();
    
    // Builds the list of changes actually made, which can differ from the request. Culled stories
    // appear as deletes, and skipped entries do not appear.
    for( int idx = 0, len = update.getCount(); idx < len; idx++ )
    {
      NewsStory story = update.getStory( idx );
      int updateType = update.getUpdateType( idx ); 
      int existingIdx = -1;
      
      synchronized( this.stories )
      {
        for( int i = 0; i < this.stories.getCount(); i++ )
        {
          NewsStory s2 = (NewsStory)this.stories.getItem( i );
          
          if( story == s2 || (this.matchByEquals && story.equals( s2 )) )
          {
            existingIdx = i;
            break;
          }
        }
        
        // Skips an insert (0) of a story already present, and a modify (1) or delete (3) of one that
        // is absent. Stories match by identity, or also by equals when matchByEquals is set.
        if( updateType != 0 || existingIdx == -1 )
        {
          if( !((updateType == 3 || updateType == 1) && existingIdx == -1) )
          {
            switch( updateType ) 
            {
              case 0: // insert
               
                // Drop the oldest story when the collection is full.
                if( this.stories.getCount() >= this.capacity )
                {
                  NewsStory oldStory = (NewsStory)this.stories.getItem( 0 );
                  out.addUpdate( oldStory, 3 );
                  this.stories.removeItem( oldStory );
                }
                
                out.addUpdate( story, 0 );
                this.stories.appendItem( story );
                break;
                
              case 1: // modify
              {
                out.addUpdate( story, 1 );
                
                NewsStory oldStory = (NewsStory)this.stories.get( existingIdx );
                this.stories.setItem( story, existingIdx );
                story.clone();
                
                // The replaced instance is released here because adjustStoryRefs handles only
                // types 0, 3 and 4.
                oldStory.release();
                
                break;
              }
                
              case 2: // insert or modify
                
                if( existingIdx == -1 )
                {
                  if( this.stories.getCount() >= this.capacity )
                  {
                    NewsStory oldStory = (NewsStory)this.stories.getItem( 0 );
                    out.addUpdate( oldStory, 3 );
                    this.stories.removeItemAt( 0 );
                  }
  
                  out.addUpdate( story, 0 );
                  this.stories.appendItem( story );
                }
                else
                {
                  out.addUpdate( story, 1 );
                  
                  NewsStory oldStory = (NewsStory)this.stories.get( existingIdx );
                  this.stories.setItem( story, existingIdx );
                  story.clone();
                  
                  oldStory.release();
                }
                
                break;
                
              case 3: // delete
                
                out.addUpdate( (NewsStory)this.stories.getItem( existingIdx ), 3 );
                this.stories.removeItemAt( existingIdx );
                
                break;

              // Appends like an insert but never drops the oldest story. It gets a reference like
              // an insert.
              case 4:
                
                out.addUpdate( story, 4 );
                this.stories.appendItem( story );
                
                break;

              default:
                
                if( Debug.assertsEnabled ) { Debug.requireTrueWithMessage( false, "Wrong NewsUpdate type = " + updateType ); }
            }          
          }
        }
      }
    }

    // Observers run outside the stories lock and before references change, so stories deleted in
    // this update are still held while observers see them.
    notifyObservers( out );
    
    adjustStoryRefs( out );
    
    if( Debug.assertsEnabled ) { checkCapacity(); }
  }
	
		
	/**
	 * Return the capacity that this collection manages.  If the collection has grown beyond the
   * capacity, the oldest stories are culled to keep the size bounded.
   * 
   * @return the collection's capacity.
   */
  public long getCapacity() 
  {
    if( Debug.assertsEnabled ) { Debug.assertTrue( this.refCount > 0 ); }
        
    return this.capacity;
  }
	
	
  /**
   * Get the filter this collection was built with.
   */
  public NewsFilter getFilter() 
  {  
    if( Debug.assertsEnabled ) { Debug.assertTrue( this.refCount > 0 ); }
        
    return this.filter;
  }
  
  
	/**
   * Disposes this collection, or decrements its reference count if it is still shared.
   */
  public final void dispose() 
  {
    if( Debug.assertsEnabled ) { Debug.assertTrue( this.refCount > 0 ); }
        
    // The last owner releases every story still held and clears the filter. Observers must already
    // have been removed.
    if( this.refCount == 1 )
    {
      if( Debug.assertsEnabled ) { Debug.assertTrue( this.observers.isEmpty() ); }
  
      for( int i = 0; i < this.stories.getCount(); i++ )
      {
        NewsStory e = (NewsStory)this.stories.getItem( i );
        e.release();
      }
      
      this.stories.clearItems();
      this.filter = null;
      this.onDispose();
    }
    else
    {
      this.refCount--;
    }
  }
  
 
  /**
   * Increments the reference count and returns this collection.
   */
  @Override
  public Object clone()
  {
    if( Debug.assertsEnabled ) { Debug.assertTrue( this.refCount > 0 ); }
    
    this.refCount++;
    
    return this;
  }
  

  /**
   * Add an observer. It must be removed again before the collection is disposed.
   */
  public final void addObserver( NewsCollectionObserver observer ) 
  {
    if( Debug.assertsEnabled )
    {
      Debug.assertTrue( this.refCount > 0 );
      Debug.requireTrue( observer != null );
    }
    
    if( !this.observers.containsItem( observer ) )
    {
      this.observers.addItem( observer );
    }
  }


  /**
   * Removes an observer.
   */
  public final void removeObserver( NewsCollectionObserver observer ) 
  {
    if( Debug.assertsEnabled )
    {
      Debug.assertTrue( this.refCount > 0 );
      Debug.requireTrue( observer != null );
      Debug.requireTrue( this.observers.containsItem( observer ) );
    }
    
    this.observers.removeItem( observer );
  }


  /**
   * Fires an "onLoaded" event to all observers.
   */
  public final void notifyLoaded()
  {
    for( int i = 0; i < this.observers.getCount(); i++ )
    {
      NewsCollectionObserver o = (NewsCollectionObserver)this.observers.getItem( i );
      o.onLoaded();
    }    
  }


  /**
   * Fires an "onFinished" event to all observers.
   */
  public final void notifyFinished()
  {
    for( int i = 0; i < this.observers.getCount(); i++ )
    {
      NewsCollectionObserver o = (NewsCollectionObserver)this.observers.getItem( i );
      o.onFinished();
    }    
  }


  /*
   * Modifies the reference counts for the stories in the update.
   */
  private static void adjustStoryRefs( NewsUpdate update )
  {
    for( int idx = 0, len = update.getCount(); idx < len; idx++ )
    {
      switch( update.getUpdateType( idx ) ) 
      {
        case 0:
        case 4:
          
          NewsStory s = update.getStory( idx );
          s.clone();
          break;
          
        case 3:
  
          s = update.getStory( idx );
          s.release();
          break;
      }
    }
  }
  

  /*
   * Fires an update event to all registered observers.
   */
  private void notifyObservers( NewsUpdate update )
  {
    for( int i = 0; i < this.observers.getCount(); i++ )
    {
      NewsCollectionObserver o = (NewsCollectionObserver)this.observers.getItem( i );
      o.onUpdate( this, update );
    }    
  }
  

  /**
   * Asserts that our capacity requirements are being respected.
   */
  private void checkCapacity()
  {
    Debug.assertTrue( this.stories.getCount() <= this.capacity );
  }


  /**
   * Hook called once when the last owner disposes the collection.
   */
  protected void onDispose()
  {
  }
}
