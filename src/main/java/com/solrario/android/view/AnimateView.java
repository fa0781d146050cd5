/*
 * A compound view that inflates its layout into itself, then fills it with a first-step screen.
 * The constructor inflates the layout, and only then calls initView, which looks up the inflated
 * children and sets the progress view, step image and buttons to their first-step state.
 */
package com.solrario.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solrario.android.R;

public class AnimateView extends RelativeLayout
{
	private Context m_Context = null;
	private View m_View = null;
	
	private LinearLayout m_TopLayout = null;
	private View m_ViewLine = null;
	private Button m_ButtonLeft = null;
	private Button m_ButtonRight = null;
	
	private ProgressView m_Progress = null;
	private ImageView m_ImageViewSteps = null;
	
	
	public AnimateView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		
		isInEditMode();
		
		m_Context = context;
		LayoutInflater inflater = ( LayoutInflater ) m_Context
				.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// With this view as the root, the inflated children are attached to this view and the view
		// itself is returned, so m_View is this view; initView's lookups search that tree and must
		// run after this line.
		m_View = inflater.inflate( R.layout.doll_adding_activity, this );
		
		initView();
	}
	
	private void initView()
	{
		m_TopLayout = ( LinearLayout ) m_View.findViewById( R.id.top_layout );
		m_ButtonLeft = ( Button ) m_View.findViewById( R.id.left );
		m_ButtonRight = ( Button ) m_View.findViewById( R.id.right );
		m_ViewLine = m_View.findViewById( R.id.middle_line );

		m_Progress = ( ProgressView ) m_View.findViewById( R.id.progress );
		m_ImageViewSteps = ( ImageView ) m_View.findViewById( R.id.steps );

		m_Progress.setProgressType( R.id.progress_circle );
		m_Progress.setHintText( m_Context.getString( R.string.common_connection_checking ) );
		
		
		LayoutInflater inflater = ( LayoutInflater ) m_Context
				.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// The first process layout is added as a child of the top layout, and the step image set
		// next matches it.
		inflater.inflate( R.layout.doll_adding_process1, m_TopLayout );
		m_ImageViewSteps.setImageResource( R.drawable.stp1 );
		
		
		
		m_ButtonLeft.setVisibility( View.VISIBLE );
		m_ButtonRight.setText( R.string.common_next );
		m_ButtonRight.setEnabled( true );
		m_ViewLine.setVisibility( View.VISIBLE );

		
	}

}
