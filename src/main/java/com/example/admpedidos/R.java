package com.example.admpedidos;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;

        public static int white = 2131034750;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165323;

        public static int ic_launcher_foreground = 2131165324;
    }

    public static final class id {
        private id() {}

        public static int Cliente = 2131230724;

        public static int btnAumentar = 2131230819;

        public static int btnDiminuir = 2131230820;

        public static int btnEntrar = 2131230821;

        public static int btnFecha = 2131230822;

        public static int btnNovo = 2131230823;

        public static int btnParam = 2131230824;

        public static int btnSalvar = 2131230825;

        public static int btnUC = 2131230826;

        public static int cidade = 2131230843;

        public static int clientesList = 2131230846;

        public static int codigo = 2131230851;

        public static int editTextFiltro = 2131230902;

        public static int edtIdCliente = 2131230904;

        public static int edtIdDestino = 2131230905;

        public static int edtPesquinaNome = 2131230906;

        public static int etPassword = 2131230913;

        public static int etUsername = 2131230914;

        public static int expandableListView = 2131230917;

        public static int idCli = 2131230952;

        public static int idCliente = 2131230953;

        public static int idUsername = 2131230954;

        public static int lApelido = 2131230969;

        public static int lBair = 2131230970;

        public static int lBairro = 2131230971;

        public static int lCadastro = 2131230972;

        public static int lCep = 2131230973;

        public static int lCid = 2131230974;

        public static int lCidade = 2131230975;

        public static int lCodigo = 2131230976;

        public static int lCpf = 2131230977;

        public static int lDsPro = 2131230978;

        public static int lFone1 = 2131230979;

        public static int lFonecel = 2131230980;

        public static int lFones = 2131230981;

        public static int lIE = 2131230982;

        public static int lNome = 2131230983;

        public static int lNr = 2131230984;

        public static int lPercen = 2131230985;

        public static int lQtde = 2131230986;

        public static int lRG = 2131230987;

        public static int lRota = 2131230988;

        public static int lRua = 2131230989;

        public static int lTitulo = 2131230990;

        public static int lUF = 2131230991;

        public static int lUN = 2131230992;

        public static int lVrc = 2131230993;

        public static int lVrv = 2131230994;

        public static int labelEmp = 2131230995;

        public static int lblListHeader = 2131230998;

        public static int lblListItem = 2131230999;

        public static int listViewClientes = 2131231007;

        public static int nome = 2131231081;

        public static int paginaWeb = 2131231095;

        public static int produtosList = 2131231110;

        public static int recyclerViewProdutos = 2131231116;

        public static int subtitle = 2131231198;

        public static int title = 2131231231;

        public static int tvCodigoProduto = 2131231246;

        public static int tvIdCliente = 2131231247;

        public static int tvLoginTitle = 2131231248;

        public static int tvNomeProduto = 2131231249;

        public static int tvPhone = 2131231250;

        public static int tvPrecoUnitario = 2131231251;

        public static int tvQuantidade = 2131231252;

        public static int tvUsername = 2131231253;

        public static int txtApelido = 2131231254;

        public static int txtBairro = 2131231255;

        public static int txtCdPro = 2131231256;

        public static int txtCep = 2131231257;

        public static int txtCidade = 2131231258;

        public static int txtCpf = 2131231259;

        public static int txtDsPro = 2131231260;

        public static int txtFonecel = 2131231261;

        public static int txtFonecom = 2131231262;

        public static int txtNPedido = 2131231263;

        public static int txtNome = 2131231264;

        public static int txtNr = 2131231265;

        public static int txtPercen = 2131231266;

        public static int txtRG = 2131231267;

        public static int txtRota = 2131231268;

        public static int txtRua = 2131231269;

        public static int txtUF = 2131231270;

        public static int txtUN = 2131231271;

        public static int txtVrc = 2131231272;

        public static int txtVrv = 2131231273;

        public static int webView = 2131231288;

        public static int whatsapp = 2131231290;

        public static int wvPed = 2131231297;
    }

    public static final class layout {
        private layout() {}

        public static int activity_cadastro_clientes = 2131427356;

        public static int activity_cadastro_fornecedore = 2131427357;

        public static int activity_cadastro_produtos = 2131427358;

        public static int activity_cliente_listagem = 2131427359;

        public static int activity_main = 2131427360;

        public static int activity_menu_principal = 2131427361;

        public static int activity_pedido_venda = 2131427362;

        public static int activity_web = 2131427363;

        public static int cliente_item = 2131427364;

        public static int item_pedido = 2131427381;

        public static int list_group = 2131427382;

        public static int list_item = 2131427383;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_AdmPedidos = 2131755081;

        public static int Theme_AdmPedidos = 2131755517;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131886080;

        public static int data_extraction_rules = 2131886081;
    }
}
