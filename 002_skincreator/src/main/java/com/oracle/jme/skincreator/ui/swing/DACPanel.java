/*
 * Concrete DAC-channel panel that binds the generic channel table to the skin's DAC channel map, a
 * DACTableModel, and the "DAC.Channels" key used in UI string and error keys.
 */
package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.DACChannel;

import java.util.Map;

import javax.swing.table.TableModel;

@SuppressWarnings("serial")
public class DACPanel extends DACOrADCPanel<DACChannel> {

    public DACPanel(final ImpngDeviceSkin sourceSkin, final ImpngSkinEditor editor) {
        super(sourceSkin, editor);
    }

    @Override
    protected DACOrADCPanel<DACChannel>.DACOrADCTableModel createTableModel(final ImpngDeviceSkin sourceSkin, final ImpngSkinEditor editor) {
        return new DACTableModel(sourceSkin, editor);
    }

    @Override
    protected DACOrADCPanel<DACChannel>.DACOrADCTableModel castTableModel(final TableModel model) {
        // The cast expects the model built by createTableModel, which is a DACTableModel.
        return (DACTableModel)model;
    }

    @Override
    protected Map<String, DACChannel> getChannels(final ImpngDeviceSkin deviceSkin) {
        return deviceSkin.getDACChannels();
    }
   
    
    public class DACTableModel extends DACOrADCPanel<DACChannel>.DACOrADCTableModel {
        
        protected DACTableModel(ImpngDeviceSkin sourceSkin, ImpngSkinEditor editor) {
            super(sourceSkin, editor);
        }

        @Override
        public String entityUIKey() {
            return "DAC.Channels";
        }

        @Override
        protected DACChannel newChannel(boolean allowCopy) {
            return new DACChannel();
        }
        
        
    }
   
    
}
