/*
 * Shows a screen holding a single title that it reads from its arguments. newInstance stores the
 * title, onViewCreated reads it back through requireArguments, and the binding is only valid
 * between onCreateView and onDestroyView.
 */
package app.elravia.elravia.ui.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import app.elravia.elravia.databinding.FragmentPlaceholderBinding

/** Simple screen that only shows the title it was created with. */
class PlaceholderFragment : Fragment() {

    private var _b: FragmentPlaceholderBinding? = null
    /**
     * This throws if it is used outside the view lifetime, since _b is null before onCreateView
     * and after onDestroyView.
     */
    private val binding get() = _b!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentPlaceholderBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.title.useDot()
        binding.title.text = requireArguments().getString(ARG_TITLE)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding here releases the view hierarchy while the fragment instance itself
        // may live on.
        _b = null
    }

    companion object {
        private const val ARG_TITLE = "title"
        /**
         * Passing the title through arguments lets it survive when the fragment is recreated.
         */
        fun newInstance(title: String) = PlaceholderFragment().apply {
            arguments = Bundle().apply { putString(ARG_TITLE, title) }
        }
    }
}
